/*
 * Writes cpuTotal and cpuApp percentages as whole-number strings into the shared map, with "0"
 * whenever a reading fails. On Android O and later it runs top once, finds the CPU column from a
 * header line and reads this process's row; on that path the total is always "0". On earlier
 * versions it reads /proc/stat and /proc/<pid>/stat twice, SLEEP_TIME ms apart, and turns the
 * counter differences into percentages. parse fills cpuInfo1 or cpuInfo2 depending on isFirst, so
 * getCpuEntity resets isFirst before sampling and must call parse first for the earlier sample and
 * then for the later one.
 */
package cn.dorlatec.betauper.mpas.collector;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;

public class CpuCollector extends BaseCollector {
    private static String TAG = "CpuCollector";

    /**
     * Holds formatted percentages; either field stays null when sampling fails, and doCollect then
     * reports "0".
     */
    class CpuEntity {
        /**
         * 系统总的cpu使用百分比
         */
        public String total;
        /**
         * 应用进程占用cpu百分比
         */
        public String app;
    }

    /**
     * One snapshot of cumulative tick counters since boot; only differences between two snapshots
     * mean anything.
     */
    private static class CpuInfo {
        /**
         * 总的cpu时间，包括用户，系统，空闲，IO等待，中断等
         */
        long total;

        /**
         * 用户态的CPU时间，含nice值为负进程。
         */
        long user;

        /**
         * 低优先级用户态的CPU时间，nice值为正的进程。
         */
        long nice;

        /**
         * 核心态(内核)的CPU时间。
         */
        long system;

        /**
         * 除IO等待时间以外的其它等待时间。
         */
        long idle;

        /**
         * IO等待时间。
         */
        long ioWait;

        /**
         * 处理硬中断的CPU时间。
         */
        long irq;

        /**
         * 处理软中断的CPU时间。
         */
        long softtirq;

        /**
         * 应用进程的CPU时间
         */
        long appCpuTime;

        /**
         * Clears the fields parse assigns; irq and softtirq are never set, because parse adds
         * those columns straight into total.
         */
        public void reset() {
            this.user = 0;
            this.nice = 0;
            this.system = 0;
            this.idle = 0;
            this.ioWait = 0;
            this.total = 0;
            this.appCpuTime = 0;
        }
    }

    private static final int BUFFER_SIZE = 1024;
    /**
     * cpuInfo1 holds the earlier sample and cpuInfo2 the later one; parse writes into these
     * objects and returns them, so the static slots are shared by every instance.
     */
    private static CpuInfo cpuInfo1 = new CpuInfo();
    private static CpuInfo cpuInfo2 = new CpuInfo();
    /**
     * Milliseconds between the two samples; the O path also pauses this long before running top.
     */
    private static final int SLEEP_TIME = 50;
    /**
     * Tells parse which slot to fill; parse flips it on each successful call.
     */
    private boolean isFirst = true;

    @Override
    public void doCollect(HashMap<String, String> data) {
        CpuEntity entity;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            entity = getCpuDataForO();
        } else {
            entity = getCpuEntity();
        }
        // Both keys are always written, so a failed or partial reading still yields "0" rather
        // than a missing entry.
        if (entity == null || TextUtils.isEmpty(entity.app) || TextUtils.isEmpty(entity.total)) {
            data.put("cpuTotal", "0");
            data.put("cpuApp", "0");
        } else {
            data.put("cpuTotal", entity.total);
            data.put("cpuApp", entity.app);
        }
    }

    /**
     * 通过top命令的输出获取当前应用进程的cpu占用率。
     */
    private CpuEntity getCpuDataForO() {
        CpuEntity entity = new CpuEntity();
        java.lang.Process process = null;
        BufferedReader reader = null;

        try {
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // "-n 1" makes top print a single iteration and exit, so readLine reaches end of
            // stream.
            process = Runtime.getRuntime().exec("top -n 1");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int cpuIndex = -1;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // A header line only updates cpuIndex and is never parsed as a process row; a
                // later header replaces an earlier index.
                int tempIndex = getCPUIndex(line);
                if (tempIndex != -1) {
                    cpuIndex = tempIndex;
                    continue;
                }
                // Matches the row whose first column is this pid.
                if (line.startsWith(android.os.Process.myPid() + " ")) {
                    // A row seen before any header has no known column and is skipped.
                    if (cpuIndex == -1) {
                        continue;
                    }
                    String[] param = line.split("\\s+");
                    // Rows with too few columns are skipped instead of indexing out of range.
                    if (param.length <= cpuIndex) {
                        continue;
                    }
                    String cpu = param[cpuIndex];
                    // Strips a trailing percent sign, e.g. "12.5%" becomes "12.5", so parseFloat
                    // accepts it.
                    if (cpu.endsWith("%")) {
                        cpu = cpu.substring(0, cpu.lastIndexOf("%"));
                    }
                    // top counts one fully busy core as 100, so the value is divided by the core
                    // count: 50 on 4 cores gives 12.5.
                    float rate = Float.parseFloat(cpu) / Runtime.getRuntime().availableProcessors();

                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    // Rounding up to whole numbers turns 12.5 into "13" and any small nonzero rate
                    // such as 0.1 into "1".
                    numberFormat.setMaximumFractionDigits(0);
                    numberFormat.setRoundingMode(RoundingMode.UP);
                    // This path does not measure system-wide use; total is fixed at "0".
                    entity.total = numberFormat.format(0);
                    entity.app = numberFormat.format(rate);
                    break;
                }
            }


        } catch (Throwable th) {
        } finally {
            // Any Throwable from the loop is swallowed above; the top process is still destroyed
            // and the entity is returned with whatever was filled, null fields if the row was
            // never found.
            if (process != null) {
                process.destroy();
            }
        }
        return entity;
    }



    /**
     * Returns the index of the first whitespace-separated token containing "CPU", such as "%CPU",
     * or -1. A header that joins the state and CPU columns ("S[%CPU]") gives the index of the CPU
     * column in the rows, where the two stay apart.
     */
    private int getCPUIndex(String line) {
        if (line.contains("CPU")) {
            String[] titles = line.split("\\s+");
            for (int i = 0; i < titles.length; i++) {
                if (titles[i].contains("CPU")) {
                    return titles[i].startsWith("S[") ? i + 1 : i;
                }
            }
        }
        return -1;
    }


    /**
     * Synchronized on this instance, so calls through the same collector take their two samples
     * one at a time.
     */
    private synchronized CpuEntity getCpuEntity() {
        CpuEntity entity = new CpuEntity();
        try {
            // A failed sample may leave a slot null or isFirst out of step: each reading starts afresh.
            isFirst = true;
            if (null == cpuInfo1) cpuInfo1 = new CpuInfo();
            if (null == cpuInfo2) cpuInfo2 = new CpuInfo();
            if (null != cpuInfo1) {
                cpuInfo1.reset();
            }
            if (null != cpuInfo2) {
                cpuInfo2.reset();
            }
            String cpu = getCpuInfo();
            String pid = getMyPidCpuInfo();
            // parse returns null when either stat string is empty or too short; the entity then
            // goes back with null fields and becomes "0".
            cpuInfo1 = parse(cpu, pid);
            if (null == cpuInfo1) {
                return entity;
            }

            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cpu = getCpuInfo();
            pid = getMyPidCpuInfo();
            cpuInfo2 = parse(cpu, pid);
            if (null == cpuInfo2) {
                return entity;
            }
            long cpuTime1 = cpuInfo1.total;
            long cpuTime2 = cpuInfo2.total;
            long idleTime1 = cpuInfo1.idle;
            long idleTime2 = cpuInfo2.idle;
            // Example: total 1000 then 1200 and idle 800 then 900 give totalTime 200, idleTime
            // 100, useTime 100, so total is "50".
            long idleTime = idleTime2 - idleTime1;
            long totalTime = cpuTime2 - cpuTime1;
            long useTime = totalTime - idleTime;
            double totalCpuTime = cpuTime2 - cpuTime1;
            // App ticks 20 then 30 give 10 / 200 = 0.05, reported as "5".
            double myCpuTime = cpuInfo2.appCpuTime - cpuInfo1.appCpuTime;
            // If both samples have the same total the divisions are 0/0 on doubles and yield NaN
            // rather than an exception.
            double appRate = myCpuTime / totalCpuTime;

            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setRoundingMode(RoundingMode.UP);
            entity.total = numberFormat.format((double) useTime / (double) totalTime * 100);
            entity.app = numberFormat.format(100 * appRate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * 分析cpuInfo与myPidInfo信息。并返回保存在cpuInfo中。
     * <p/>
     * 要计算应用进程占用系统CPU的比例，需要在两个时间点分别取得系统CPU总时间与应用进程CPU时间，再计算其差值。
     */
    private CpuInfo parse(String cpuStat, String pidStat) {
        if (TextUtils.isEmpty(cpuStat)) {
            Log.e(TAG, "CpuCollector method prase cpuInfo is a null object reference");
            return null;
        }
        // 分隔字符串
        String[] cpu = cpuStat.split(" ");
        // Indexes up to 8 are read, so at least 9 tokens are needed.
        if (cpu.length < 9) {
            return null;
        }
        // 分隔字符串
        String[] myPid = pidStat.split(" ");
        // Indexes 13 to 16 are read, so at least 17 tokens are needed.
        if (myPid.length < 17) {
            return null;
        }
        if (isFirst) {
            cpuInfo1.user = Long.parseLong(cpu[2]);
            cpuInfo1.nice = Long.parseLong(cpu[3]);
            cpuInfo1.system = Long.parseLong(cpu[4]);
            cpuInfo1.idle = Long.parseLong(cpu[5]);
            cpuInfo1.ioWait = Long.parseLong(cpu[6]);
            // total adds the seven columns user, nice, system, idle, iowait, irq and softirq; any
            // later columns are left out.
            cpuInfo1.total = cpuInfo1.user + cpuInfo1.nice + cpuInfo1.system + cpuInfo1.idle + cpuInfo1.ioWait
                    + Long.parseLong(cpu[7]) + Long.parseLong(cpu[8]);
            // In /proc/<pid>/stat the 0-based tokens 13 to 16 are utime, stime, cutime and cstime,
            // so appCpuTime counts the process's own and its waited-for children's ticks.
            cpuInfo1.appCpuTime = Long.parseLong(myPid[13]) + Long.parseLong(myPid[14]) + Long.parseLong(myPid[15])
                    + Long.parseLong(myPid[16]);
            // The next call writes the other slot, so each complete reading consists of exactly
            // two calls.
            isFirst = false;
            return cpuInfo1;
        } else {
            cpuInfo2.user = Long.parseLong(cpu[2]);
            cpuInfo2.nice = Long.parseLong(cpu[3]);
            cpuInfo2.system = Long.parseLong(cpu[4]);
            cpuInfo2.idle = Long.parseLong(cpu[5]);
            cpuInfo2.ioWait = Long.parseLong(cpu[6]);
            cpuInfo2.total = cpuInfo2.user + cpuInfo2.nice + cpuInfo2.system + cpuInfo2.idle + cpuInfo2.ioWait
                    + Long.parseLong(cpu[7]) + Long.parseLong(cpu[8]);
            cpuInfo2.appCpuTime = Long.parseLong(myPid[13]) + Long.parseLong(myPid[14]) + Long.parseLong(myPid[15])
                    + Long.parseLong(myPid[16]);
            isFirst = true;
            return cpuInfo2;
        }
    }

    /**
     * 拿出系统的CPU总的使用时间
     */

    private String getCpuInfo() {

        String cpuInfo = null;

        BufferedReader cpuReader = null;

        try {

            cpuReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), BUFFER_SIZE);

            // Only the first line is read: the aggregate "cpu" row over all cores.
            cpuInfo = cpuReader.readLine();
            if (cpuInfo == null) {
                // An empty file yields "" and an I/O failure yields null; parse rejects both.
                return "";
            }

        } catch (FileNotFoundException e) {
            Log.d(TAG, "[Betauper] /proc/stat not found");

        } catch (IOException e) {
            Log.d(TAG, "[Betauper] open /proc/stat fail");

        } finally {
            if (cpuReader != null) {
                try {
                    cpuReader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cpuInfo;
    }

    /**
     * 得到当前应用进程占用CPU信息。
     *
     * @return 当前应用进程CPU信息
     */
    private String getMyPidCpuInfo() {

        String pidCpuInfo = null;

        BufferedReader pidCpuReader = null;

        try {

            int mPid = android.os.Process.myPid();

            // The process stat file holds one line, read whole.
            pidCpuReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + mPid + "/stat")),
                    BUFFER_SIZE);

            pidCpuInfo = pidCpuReader.readLine();
            if (pidCpuInfo == null) {
                return "";
            }

        } catch (FileNotFoundException e) {
            Log.d(TAG, "[Betauper] my application /proc/mPid/stat not found");

        } catch (IOException e) {
            Log.d(TAG, "[Betauper] my application /proc/mPid/stat open fail");

        } finally {
            if (pidCpuReader != null) {
                try {
                    pidCpuReader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // null after an open or read failure, "" for an empty file.
        return pidCpuInfo;
    }


}
