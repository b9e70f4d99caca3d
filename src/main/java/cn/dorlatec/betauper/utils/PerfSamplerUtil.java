/*
 * Keeps a line-per-sample log of performance samples in one file on device storage, through an
 * eagerly created singleton. init stores the Context that every later call needs: add, read and
 * clear all resolve the file through getRunningSavePath, which passes that Context to
 * getRootDirPath, so none of them may run before init. add appends one line, read parses every
 * line as a PerfSample and returns the list as a JSON array string, and clear deletes the file so
 * the next add starts it afresh.
 */
package cn.dorlatec.betauper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.dorlatec.betauper.bean.PerfSample;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PerfSamplerUtil {
    private final String TAG = PerfSamplerUtil.class.getSimpleName();
    /**
     * Folder name under the storage root; because it is public and mutable, changing it moves the
     * file that add, read and clear all use.
     */
    public static String RUNNING_SAVE_PATH = "perf_sample";
    private static PerfSamplerUtil instance = new PerfSamplerUtil();
    public Context context;

    private static final String EXTERNAL_STORAGE_PERMISSION =
            "android.permission.WRITE_EXTERNAL_STORAGE";

    private PerfSamplerUtil() {
    }

    public static PerfSamplerUtil getInstance() {
        return instance;
    }

    /**
     * Returns this so a caller can chain getInstance().init(context).add(...); calling it again
     * replaces the stored Context.
     */
    public PerfSamplerUtil init(Context context) {
        this.context = context;
        return this;
    }


    public void add(String string) {
        File file = new File(getRunningSavePath());
        try {
            // The true flag opens the file in append mode, so each call writes after the earlier
            // samples and creates the file if it is absent.
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWriter);
            bufferWritter.write(string);
            // One sample per line is what read relies on, since it parses each line on its own.
            bufferWritter.newLine();
            bufferWritter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String read() {
        File file = new File(getRunningSavePath());
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferReader = new BufferedReader(fileReader);
            StringBuilder builder = new StringBuilder();
            String line;
            List<PerfSample> perfSampleList = new LinkedList<>();
            // Each line must hold one PerfSample JSON object; an empty file yields an empty list
            // and so the string "[]".
            while ((line = bufferReader.readLine()) != null) {
                // builder only feeds the log line below; the returned value is built from
                // perfSampleList.
                builder.append(line);
                builder.append(",");
                PerfSample perfSample = JSON.parseObject(line, PerfSample.class);
                perfSampleList.add(perfSample);
            }
            bufferReader.close();
            fileReader.close();
            Log.e(TAG, "[Betauper] read: " + builder.toString());
            Log.e(TAG, "[Betauper] perfSampleList: " + JSON.toJSONString(perfSampleList));
            return JSON.toJSONString(perfSampleList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file does not exist yet, since FileReader then throws
        // FileNotFoundException, or on any other read failure.
        return null;
    }

    public void clear() {
        File file = new File(getRunningSavePath());
        file.delete();
    }

    /**
     * 性能采样文件保存路径
     */
    public String getRunningSavePath() {

        String packageDirPath = RUNNING_SAVE_PATH + File.separator;
        // Example: with root R the folder is R/perf_sample/ and the file is the hidden name
        // .perf_sample inside it.
        String packageSavePath = getRootDirPath(context) + File.separator + packageDirPath;
        File file = new File(packageSavePath);
        // Creating the folder here lets add's FileWriter find its parent folder in place before it
        // creates the file.
        if (!file.exists()) {
            file.mkdirs();
        }
        return packageSavePath + ".perf_sample";
    }

    /**
     * Uses the external app files directory when write permission is granted and storage is
     * mounted, building Android/data/<package>/files by hand if getExternalFilesDir gives nothing
     * usable; any path left empty falls back to internal storage.
     */
    public static String getRootDirPath(Context context) {
        String dir = "";

        if (hasExternalStoragePermission(context) && Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            File externalFilesDir = context.getExternalFilesDir("");
            if (externalFilesDir != null && externalFilesDir.exists()) {
                dir = externalFilesDir.getAbsolutePath();
            } else {
                File external = Environment.getExternalStorageDirectory();
                externalFilesDir =
                        new File(new File(new File(new File(external, "Android"), "data"),
                                context.getPackageName()), "files");
                if (!externalFilesDir.exists()) {
                    if (externalFilesDir.mkdirs()) {
                        dir = externalFilesDir.getAbsolutePath();
                    }
                } else {
                    dir = externalFilesDir.getAbsolutePath();
                }
            }
        }
        if (TextUtils.isEmpty(dir)) {
            dir = context.getFilesDir().getAbsolutePath();
        }

        return dir;
    }

    public static boolean hasExternalStoragePermission(Context context) {
        // checkCallingOrSelfPermission also counts a permission held by this app itself, not only
        // one held by an IPC caller.
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
}
