/*
 * Supplies storage paths for downloaded update files, applies a zipped resource update to the
 * running app's www folder, and hands an APK to the system installer. getUserPackageDownSavePath
 * records the last file name and path in static fields that clearDownload later reads, so the two
 * must be called in that order. installWidget unzips the package into a temp folder and reads its
 * config to check the appid, version name and version code against the current config. It then
 * moves www aside into a backup, unzips over www, and after a delay deletes the package and
 * restarts the process. Failures along the way either restore the backup or drop the temp folder.
 */
package cn.dorlatec.betauper.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.dorlatec.betauper.bean.InitOptions;

import com.alibaba.fastjson.JSON;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.PdrUtil;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONObject;

public class UpdateUtils {
    private static final String TAG = "UpdateUtils";
    public static String APP_UPDATE_DOWN_APK_PATH = "apk" + File.separator + "downApk";
    /**
     * Folder under getRootDirPath that holds downloaded update packages.
     */
    public static String APP_UPDATE_DOWN_PACKAGE_PATH = "betauper" + File.separator + "package";
    /**
     * Last name and full path handed out by getUserPackageDownSavePath; they are static, so all
     * callers share them and only the most recent download can be cleared.
     */
    private static String mApkName;
    private static String mDownloadFilePath;
    /**
     * Built once when the class is initialized, so BaseInfo.sDefaultBootApp must already hold the
     * boot app id by then; later changes to it are not picked up.
     */
    public static String wwwPath = "apps/" + BaseInfo.sDefaultBootApp + "/www/";

    /**
     * 下载结果状态值定义
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadStatus {
        /**
         * SOURCE retention keeps the annotation only for compile-time checks; callers compare
         * against these int values directly.
         */
        int START = 6;
        int DOWNLOADING = 7;
        int FINISH = 8;
        int ERROR = 9;
        int PAUSED = 10;
    }

    /**
     * 获取用户安装包下载路径
     */
    public static String getUserPackageDownSavePath(Context context, String apkName, String suffix) {
        // Example: apkName "app" and suffix ".wgt" give <root>/betauper/package/app.wgt, with the
        // folder created first if it is missing.
        mApkName = apkName;
        String packageDirPath = APP_UPDATE_DOWN_PACKAGE_PATH + File.separator;
        String packageSavePath = getRootDirPath(context) + File.separator + packageDirPath;
        File file = new File(packageSavePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The path is stored and returned in one step, so clearDownload can delete exactly this
        // file later.
        return mDownloadFilePath = packageSavePath + apkName + suffix;
    }

    /**
     * 清除下载文件
     */
    public static boolean clearDownload() {
        // Without an earlier getUserPackageDownSavePath call there is no recorded file, so nothing
        // is deleted and false is returned.
        if (mApkName != null && mApkName.length() > 0) {
            Log.d(TAG, "[Betauper] clearDownload: mDownloadFilePath: " + mDownloadFilePath);
            return deleteFile(mDownloadFilePath);
        } else {
            return false;
        }
    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    private static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Folders are never removed here; a path that names a folder or nothing at all reports
        // false.
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + filePath + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * Root selection matches PerfSamplerUtil.getRootDirPath: the external app files directory when
     * write permission is granted and storage is mounted, otherwise the internal files directory.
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
                // If the hand-built Android/data/<package>/files folder cannot be created, dir
                // stays empty and the internal filesDir is used below.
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

    private static final String EXTERNAL_STORAGE_PERMISSION =
            "android.permission.WRITE_EXTERNAL_STORAGE";

    public static boolean hasExternalStoragePermission(Context context) {
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取资源目录地址
     *
     * @param context  {@link Context}
     * @param manifest 文件名
     * @return 资源目录地址
     */
    public static String getAppPackagePath(Context context, String manifest) {
        // Example: in release mode getAppPackagePath(context, wwwPath) yields
        // <filesDir>/apps/<boot app>/www/, and the caller's string keeps its own trailing slash.
        String packagePath = getAppPackagePath(context);

        return packagePath + "/" + manifest;
    }

    public static String getAppPackagePath(Context context) {
        String packagePath = "";
        // Debug mode, set by BaseInfo.ISDEBUG or DHFile.hasFile(), reads resources from
        // Android/data/<package> on external storage instead of the internal files directory, so
        // every path built from this one shifts with it.
        boolean isDebugMode = BaseInfo.ISDEBUG || DHFile.hasFile();
        Log.e(TAG, "[Betauper] BaseInfo.ISDEBUG: " + BaseInfo.ISDEBUG);
        if (isDebugMode) {
            packagePath = Environment.getExternalStorageDirectory()
                    .getPath() + "/Android/data/" + context.getPackageName();
        } else {
            packagePath = context.getFilesDir().getPath();
        }
        Log.e(TAG, "[Betauper] getPackagePath:packagePath: " + packagePath);

        return packagePath;
    }

    /**
     * @param context {@link Context}
     * @return app配置信息
     */
    public static JSONObject getConfigData(Context context, boolean isTemp) {
        // isTemp selects the config extracted into the temp update folder instead of the installed
        // www copy; both go through getAppPackagePath, so debug mode applies to each.
        String manifestFilePath = getAppPackagePath(context, wwwPath + BaseInfo.sConfigXML);
        if (isTemp) {
            manifestFilePath = getAppPackagePath(context, updateDirPath + BaseInfo.sConfigXML);
        }
        Log.e(TAG, "[Betauper] manifestFilePath: " + manifestFilePath);

        return PdrUtil.getConfigData(context, BaseInfo.sDefaultBootApp, manifestFilePath, false);
    }


    /**
     * Must run on a thread with a Looper, such as the main thread, because it shows Toasts and
     * creates a Handler bound to the calling thread.
     */
    public static void installWidget(final Context context, final String packagePath, String packageName) {
        Log.e(TAG, "[Betauper] packagePath: " + packagePath);
        Log.e(TAG, "[Betauper] packageName: " + packageName);


        Log.e(TAG, "[Betauper] getDCloudDeviceID: " + AppRuntime.getDCloudDeviceID(context));

        // 存储后台下发的原始初始化配置项参数
        String jsonOptions = MkvUtil.getInstance().decodeString("options");
        final InitOptions options = JSON.parseObject(jsonOptions, InitOptions.class);

        try {
            // The package is first unzipped into the temp folder only so its config can be
            // checked; www stays untouched until every check passes.
            Log.e(TAG, "[Betauper] updateDirPath: " + updateDirPath);
            // 解压更新包文件
            io.dcloud.common.util.ZipUtils.upZipFile(new File(packagePath),
                    getAppPackagePath(context, updateDirPath));
            // 读取配置信息
            final JSONObject updateConfigData = getConfigData(context, true);
            Log.e(TAG, "[Betauper] update configData: " + updateConfigData);
            Log.e(TAG, "[Betauper] update version: " + updateConfigData.getString("version"));
            // 更新包 appid
            String appid = updateConfigData.getString("id");

            // 检测appid是否相同
            if (!BaseInfo.sCurrentAppOriginalAppid.equals(appid)) {
                // A package built for a different app id is rejected before anything in www is
                // touched.
                Log.e(TAG, "[Betauper] Appid not match!");
                // appid不匹配，退出相关文件操作
                if (options.debug){
                    Toast.makeText(context, "[Betauper] Appid not match!", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // 更新包 版本号x.x.xx
            String updateVersion =
                    JSONUtil.createJSONObject(updateConfigData.getString("version")).getString("name");
            // 更新包内部code=xx
            int updateVersionCode =
                    JSONUtil.createJSONObject(updateConfigData.getString("version")).getInt("code");

            // 当前版本配置信息
            final JSONObject configData = getConfigData(context, false);
            String version =
                    JSONUtil.createJSONObject(configData.getString("version")).getString("name");
            int versionCode =
                    JSONUtil.createJSONObject(configData.getString("version")).getInt("code");
            Log.e(TAG, "[Betauper] version updateVersion: " + updateVersion);
            Log.e(TAG, "[Betauper] version version: " + version);
            // True when the current version name is newer than the update's
            boolean compareVersion = BaseInfo.BaseAppInfo.compareVersion(version, updateVersion);
            Log.e(TAG, "[Betauper] version compare: " + compareVersion);

            Log.e(TAG, "[Betauper] version updateVersionCode: " + updateVersionCode);
            Log.e(TAG, "[Betauper] version versionCode: " + versionCode);
            // Codes are compared as strings through the same compareVersion helper; the update
            // goes ahead only when compareVersion returned false for the names and true for the
            // codes, as the two checks below require.
            boolean compareCode =
                    BaseInfo.BaseAppInfo.compareVersion(updateVersionCode + "", versionCode + "");
            Log.e(TAG, "[Betauper] version compareCode: " + compareCode);
            // 检测是否升级版本
            if (compareVersion) {
                // A rejection removes the temp folder together with its extracted config.
                Log.e(TAG, "[Betauper] Version not compareVersion!");
                //  删除文件夹下的所有文件
                FileUtils.delDir(getAppPackagePath(context, updateDirPath), true);
                if (options.debug){
                    Toast.makeText(context, "[Betauper] Version not compareVersion!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // 检测是否升级版本
            if (!compareCode) {
                Log.e(TAG, "[Betauper] The upgrade version number is lower than the current version!");
                //  删除文件夹下的所有文件
                FileUtils.delDir(getAppPackagePath(context, updateDirPath), true);
                if (options.debug){
                    Toast.makeText(context, "[Betauper] Version number is lower than the current version!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // 备份原始文件资源
            FileUtils.move(getAppPackagePath(context, wwwPath),
                    getAppPackagePath(context, updateBackupPath), true);

            // The second unzip writes into www after the old www has been moved to the backup; if
            // it throws, the partial www is deleted and the backup moved back before the exception
            // reaches the outer catch.
            try {
                io.dcloud.common.util.ZipUtils.upZipFile(new File(packagePath),
                        getAppPackagePath(context, wwwPath));
            } catch (Exception e) {
                // 解压失败，还原资源
                FileUtils.delDir(getAppPackagePath(context, wwwPath), true);
                FileUtils.move(getAppPackagePath(context, updateBackupPath),
                        getAppPackagePath(context, wwwPath), true);
                // Rethrowing means the delayed restart is never scheduled when extraction failed.
                throw e;
            }
            //  删除文件夹下的所有文件
            FileUtils.delDir(getAppPackagePath(context, updateDirPath), true);

            // The backup folder is kept here, because the failure branch of the delayed task reads
            // it again.
            Toast.makeText(context, "更新中...", Toast.LENGTH_SHORT).show();
            // 延迟2秒后删除更新包并重启应用
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only a result of 1 from DHFile.deleteFile counts as success; any other
                        // value restores www from the backup instead of restarting.
                        int deleteFile = DHFile.deleteFile(packagePath);
                        if (deleteFile == 1) {
                            Log.d(TAG, "installWidget: 安装完成");
                            if (options.debug){
                                Toast.makeText(context, "更新成功，正在重启...", Toast.LENGTH_SHORT).show();
                            }
                            // makeRestartActivityTask clears the existing task and starts the
                            // launcher activity as its new root; the process then exits, so the
                            // app comes back up reading the new www files.
                            Intent intent = Intent.makeRestartActivityTask(context.getPackageManager().
                                    getLaunchIntentForPackage(context.getPackageName()
                                    ).getComponent());

                            // A non-Activity Context has no task of its own, so Android requires
                            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                            Runtime.getRuntime().exit(0);
                        } else {
                            Log.d(TAG, "installWidget: 安装失败");
                            // 安装失败，还原资源
                            FileUtils.move(getAppPackagePath(context, updateBackupPath),
                                    getAppPackagePath(context, wwwPath), true);
                            if (options.debug){
                                Toast.makeText(context, "[Betauper] installWidget fail!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[Betauper] Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, 2000);

        } catch (ZipException | NullPointerException e) {
            Log.e(TAG, "[Betauper] ZipException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures, including JSONException from config lookups of missing keys, are
            // only logged and the install stops.
            Log.e(TAG, "[Betauper] JSONException: " + e.getMessage());
            e.printStackTrace();
        }
    }


    // 目前安装更新包存储的二个路径，考虑到更新包展开新版文件备份原始文件资源
    private static final String updateDirPath = "files/betauper/temp/";
    // 还原原始文件资源
    private static final String updateBackupPath = "files/betauper/backup/";

    /**
     * A null path returns at once; any other failure, such as getUriForFile rejecting a file
     * outside the provider's configured paths, is shown to the user as a Toast.
     */
    public static void installNormal(Context context, String apkPath, String authority) {
        if (apkPath == null) {
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(apkPath);
            if (!(context instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d("", authority + ".provider");
                Uri contentUri =
                        FileProvider.getUriForFile(context, authority + ".provider", apkFile);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {

                i.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
            }

            context.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
