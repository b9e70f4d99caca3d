/*
 * Samples performance on its own HandlerThread every 3 seconds while started and while the stored
 * flag isDone is true. Each sample runs a CPU-then-memory collector chain and adds FPS from
 * FrameTrace. It then halves each metric together with the value stored by the previous sample and
 * writes the averages back through MkvUtil. After the first sample, and at least 60 seconds after
 * each reset, it posts fps, app CPU and a memory percentage to the status report endpoint.
 * isStart, reportStartTime and isFirstReport are shared between the calling thread and the handler
 * thread.
 */
package cn.dorlatec.betauper.mpas;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.dorlatec.betauper.bean.HttpResponse;
import cn.dorlatec.betauper.mpas.collector.BaseCollector;
import cn.dorlatec.betauper.mpas.collector.CpuCollector;
import cn.dorlatec.betauper.mpas.collector.MemoryCollector;
import cn.dorlatec.betauper.mpas.trace.FrameTrace;
import cn.dorlatec.betauper.net.INetworkService;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.PerfSamplerUtil;
import cn.dorlatec.network.NetworkManager;
import cn.dorlatec.network.observer.HttpObserver;

import com.alibaba.fastjson.JSON;

import java.text.DecimalFormat;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PerfSampler {
    //数据抽样
    public static final String TAG = "PerfSampler";
    /**
     * Created lazily inside the synchronized getInstance. Its thread is started once and reused
     * for the life of the process.
     */
    private static PerfSampler mInstance;

    private boolean isStart;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BaseCollector mCollector;
    //上报时间
    private long reportStartTime;
    //第一次
    private boolean isFirstReport;
    private static PerfSamplerUtil perfSamplerUtil;

    /**
     * Checks isDone before every sample. When the flag is false it calls stop, which clears
     * isStart and drops all queued work, so sampling stays off until start is called again.
     */
    private final Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[Betauper] Sample task run....");
            boolean initIsDone = MkvUtil.getInstance().decodeBoolean("isDone");
            Log.d(TAG, "[Betauper] init isDone >>>>>" + initIsDone);
            if (initIsDone) {
                doSample();
                if(isStart && mHandler != null){
                    // The next run is scheduled 3000 ms after this sample finishes. The real
                    // period is therefore 3 seconds plus however long the sample takes.
                    mHandler.postDelayed(this, 3000);
                }
            } else {
                stop();
            }
        }
    };

    /**
     * 无参构造
     */
    private PerfSampler() {
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists. The Handler then runs every sample on that thread.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The CPU collector handles the map first and passes it to the memory collector. doSample
        // reads cpuApp, cpuTotal, memoryMax, memoryUsed and totalMemory from the filled map.
        CpuCollector cpu = new CpuCollector();
        cpu.setSuccessor(new MemoryCollector());
        mCollector = cpu;
        // Forces an upload on the first sample whatever the elapsed time. The flag stays true
        // until an upload succeeds.
        isFirstReport = true;
    }

    /**
     * 获取单例
     */
    public synchronized static PerfSampler getInstance() {
        if (mInstance == null) {
            mInstance = new PerfSampler();
        }
        return mInstance;
    }

    /**
     * 获取状态
     */
    public boolean isStarted() {
        return isStart;
    }

    /**
     * 开始
     */
    public void start() {
        // Resets the upload timer and posts the first run at once. A second start only logs a
        // warning, so the loop is never doubled.
        if (!isStart) {
            isStart = true;
            reportStartTime = System.currentTimeMillis();
            mHandler.post(mWorkRunnable);
        } else {
            Log.w(TAG, "[Betauper] Sample thread has already start.");
        }
    }

    /**
     * 停止
     */
    public void stop() {
        if (isStart) {
            isStart = false;
            // Passing null removes every pending callback and message. This includes one-off runs
            // queued by postDoSample.
            mHandler.removeCallbacksAndMessages(null);
        } else {
            Log.w(TAG, "[Betauper] Sample thread is not start.");
        }
    }

    /**
     * 直接采样
     */
    public void postDoSample() {
        // Queues one extra sample on the handler thread, so it never overlaps the periodic run. It
        // does nothing when stopped and does not reschedule itself.
        if (isStart) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "[Betauper] doSample directly.");
                    doSample();
                }
            });
        }
    }

    /**
     * 具体实现
     */
    private void doSample() {
        try {
            //获取mkv返回的实体类,上一次抽样的结果
            MkvUtil mkvUtil = MkvUtil.getInstance();
            // Loads the averages kept from the previous sample. A missing or empty value counts as
            // 0. Non-integer text makes parseInt throw, and the outer catch then skips the whole
            // sample.
            int oldFps = isEmptyToZero(mkvUtil.decodeString("fps"));
            int oldCpuApp = isEmptyToZero(mkvUtil.decodeString("cpuApp"));
            int oldCpuTotal = isEmptyToZero(mkvUtil.decodeString("cpuTotal"));
            int oldMemoryMax = isEmptyToZero(mkvUtil.decodeString("memoryMax"));
            int oldMemoryUsed = isEmptyToZero(mkvUtil.decodeString("memoryUsed"));
            int oldTotalMemory = isEmptyToZero(mkvUtil.decodeString("totalMemory"));
            //本次抽样的结果
            HashMap<String, String> result = new HashMap<>();
            //责任链处理
            mCollector.process(result);
            //本次抽样结果的转化
            int newCpuApp = isEmptyToZero(result, "cpuApp");
            // A key the collectors did not fill becomes 0 and pulls the average toward 0.
            int newCpuTotal = isEmptyToZero(result, "cpuTotal");
            int newMemoryMax = isEmptyToZero(result, "memoryMax");
            int newMemoryUsed = isEmptyToZero(result, "memoryUsed");
            int newTotalMemory = isEmptyToZero(result, "totalMemory");
            //帧率的抽样结果
            int newFps = isEmptyToZero(FrameTrace.getInstance().getResult(), "value");
            // FPS comes from the value key of the FrameTrace result rather than from the collector
            // chain.
            result.put("fps", newFps+"");
            //新的抽样数据和存储的抽样数据做平均处理
            int lastFps = (oldFps + newFps)/2;
            mkvUtil.encode("fps",String.valueOf(lastFps));
            int lastCpuApp = (oldCpuApp + newCpuApp)/2;
            mkvUtil.encode("cpuApp",String.valueOf(lastCpuApp));
            int lastCpuTotal = (oldCpuTotal + newCpuTotal)/2;
            mkvUtil.encode("cpuTotal",String.valueOf(lastCpuTotal));
            int lastMemoryMax = (oldMemoryMax + newMemoryMax)/2;
            mkvUtil.encode("memoryMax",String.valueOf(lastMemoryMax));
            int lastMemoryUsed = (oldMemoryUsed + newMemoryUsed)/2;
            mkvUtil.encode("memoryUsed",String.valueOf(lastMemoryUsed));
            int lastTotalMemory = (oldTotalMemory + newTotalMemory)/2;
            mkvUtil.encode("totalMemory",String.valueOf(lastTotalMemory));

            //时间间隔判断
            long cost = System.currentTimeMillis() - reportStartTime;
            Log.d(TAG, "[Betauper] 数据上传：MkvUtil:isFirstReport >>>>>> " + isFirstReport);
            Log.d(TAG, "[Betauper] 数据上传：MkvUtil:cost >>>>>> " + cost);
            // Uploads when 60000 ms have passed since the last reset, or while no upload has yet
            // succeeded. Until the first success, every 3-second sample uploads. The timer is
            // reset before the request is sent.
            if (cost >= 60 * 1000  || isFirstReport) { //每1分钟上传一次
                //重置开始计时
                reportStartTime = System.currentTimeMillis();
                Log.d(TAG, "[Betauper] 数据上传：MkvUtil:lastFps >>>>>> " + lastFps);
                Log.d(TAG, "[Betauper] 数据上传：MkvUtil:lastCpuApp >>>>>> " + lastCpuApp);
                Log.d(TAG, "[Betauper] 数据上传：MkvUtil:lastCpuTotal >>>>>> " + lastCpuTotal);
                Log.d(TAG, "[Betauper] 数据上传：MkvUtil:lastMemoryMax >>>>>> " + lastMemoryMax);
                Log.d(TAG, "[Betauper] 数据上传：MkvUtil:lastMemoryUsed >>>>>> " + lastMemoryUsed);
                Log.d(TAG, "[Betauper] 数据上传：MkvUtil:lastTotalMemory >>>>>> " + lastTotalMemory);
                // Sends the four identifiers read from the store as arguments to statusReport. Any
                // that were never stored are passed as returned by decodeString.
                String key = mkvUtil.decodeString("key");
                String pkName = mkvUtil.decodeString("pkName");
                String versionCode = mkvUtil.decodeString("versionCode");
                String versionName = mkvUtil.decodeString("versionName");
                HashMap<String, Object> map = new HashMap<>();

                //Map Value
                HashMap<String, String> value = new HashMap<>();
                // The value map is serialized into a string and nested inside the outer JSON. This
                // gives {"type":"runtime","value":"{\"fps\":\"53\",...}"}, with key order not
                // fixed because the maps are HashMaps.
                value.put("fps", String.valueOf(lastFps));
                value.put("cpu", String.valueOf(lastCpuApp));
                value.put("memory", getRatio(lastMemoryUsed, lastTotalMemory));
                Log.d(TAG, "[Betauper] 数据上传：putData:value >>>>>> " + value);
                map.put("type", "runtime");
                map.put("value", JSON.toJSONString(value));
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(map));
                NetworkManager
                        .createService(INetworkService.class)
                        .statusReport(key, pkName, versionCode, versionName, requestBody)
                        .compose(NetworkManager.applySchedulers(new HttpObserver<HttpResponse<String>>() {
                            @Override
                            public void onSuccess(HttpResponse<String> response) {
                                Log.e(TAG, "[Betauper] onSuccess: " + response.getData());
                                // Only a successful response ends the first-report phase.
                                isFirstReport = false;
                            }
                            @Override
                            public void onFailure(Throwable throwable) {
                                // A failure leaves isFirstReport unchanged. While it is still
                                // true, the next sample tries again.
                                throwable.printStackTrace();
                            }
                        }));
            }
        } catch (Throwable t) {
            // Swallows every error from the sample. The work runnable therefore still reschedules
            // after a failed sample.
            t.printStackTrace();
        }
    }

    /**
     * 判断是否为空
     */
    private int isEmptyToZero(String str) {
        // Null and "" both give 0. Other text goes to parseInt, which throws on values such as
        // "12.5".
        return TextUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
    }

    /**
     * 判断是否为空
     */
    private int isEmptyToZero(HashMap<String, String> map,String key) {
        // Same rule as the String overload, applied to the value stored under key.
        return TextUtils.isEmpty(map.get(key)) ? 0 : Integer.parseInt(map.get(key));
    }

    /**
     * 获取两个整数的百分比
     */
    public static String getRatio(Integer numerator, Integer denominator) {
        // A denominator of 0 returns "0". Otherwise it returns a one-decimal percentage in the
        // default locale and rounding: 512 over 2048 gives "25.0". A null argument would throw
        // when unboxed.
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String resultRatio = "0";
        if (denominator != 0) {
            float ratio = (float) ((double) numerator / denominator) * 100;
            resultRatio = decimalFormat.format(ratio);
        }
        return resultRatio;
    }

}
