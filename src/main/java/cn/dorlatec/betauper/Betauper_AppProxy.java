/*
 * Sets up, at main-process start, crash capture, MMKV storage, the network layer, performance
 * sampling and the foreground and activity lifecycle observers. It also clears the stored "isDone"
 * flag, so update checks wait until the module's init succeeds again in this run. Sub-processes
 * only log their creation and get no setup.
 */
package cn.dorlatec.betauper;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.dorlatec.betauper.mpas.monitor.ActivityPerfMonitor;
import cn.dorlatec.betauper.mpas.monitor.ForegroundMonitor;
import cn.dorlatec.betauper.mpas.observable.ApplicationLifecycleObservable;
import cn.dorlatec.betauper.net.NetworkRequired;
import cn.dorlatec.betauper.utils.CrashHandler;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.PerfSamplerUtil;
import cn.dorlatec.betauper.utils.UpdateUtils;
import cn.dorlatec.network.NetworkManager;

import com.tencent.mmkv.MMKV;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import xcrash.ICrashCallback;
import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;

public class Betauper_AppProxy implements UniAppHookProxy {

    private final String TAG = Betauper_AppProxy.class.getSimpleName();

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "[Betauper] onCreate");

        CrashHandler.getInstance().init(application.getApplicationContext());

        // MMKV is initialized here, ahead of the MkvUtil store used below; the call returns the
        // storage root directory.
        String rootDir = MMKV.initialize(application.getApplicationContext());
        Log.d(TAG, "[Betauper] MMKV SDK init: rootDir >>>>> " + rootDir);

        /* 网络框架初始化 */
        NetworkManager.init(new NetworkRequired(application));

        MkvUtil mkvUtil = MkvUtil.getInstance();
        // A NameNotFoundException from the xCrash setup skips every remaining step in this block,
        // including the isDone reset and the lifecycle observers.
        try {
            initXCrashTools(application);

            // The flag is cleared on each process start, so checkUpdate returns early until init
            // succeeds in this process.
            mkvUtil.encode("isDone", false);

            PerfSamplerUtil.getInstance().init(application.getApplicationContext());
            PerfSamplerUtil.getInstance().clear();

            /*
             * 注册前后台监听器
             */
            ApplicationLifecycleObservable applicationLifecycleObservable = ApplicationLifecycleObservable.getInstance();
            // The observable is initialized with the application before ForegroundMonitor and
            // ActivityPerfMonitor are added to receive its events.
            applicationLifecycleObservable.init(application);
            applicationLifecycleObservable.addObserver(ForegroundMonitor.getInstance());
            applicationLifecycleObservable.addObserver(ActivityPerfMonitor.getInstance());

            // The resolved path is only logged.
            String wwwPath = UpdateUtils.getAppPackagePath(application.getApplicationContext(), UpdateUtils.wwwPath);
            Log.d(TAG, "[Betauper] wwwPath:" + wwwPath);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) {
        Log.d(TAG, "[Betauper] onSubProcessCreate");
    }

    /**
     * Configures xCrash with the installed versionName, and throws if the package lookup fails.
     */
    private void initXCrashTools(Application application) throws PackageManager.NameNotFoundException {
        Log.d(TAG, "[Betauper] xCrash SDK init: start");

        XCrash.InitParameters params = new XCrash.InitParameters();
        String version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        params.setAppVersion(version);
        // One callback serves Java crashes, ANRs and native crashes. It parses the tombstone into
        // fields, logs them as a single JSON string, and then deletes the tombstone file, so the
        // record survives only in the log.
        ICrashCallback anrFastCallback = new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) throws IOException {
                Log.d(TAG, "[Betauper] anrFastCallback is called");
                Map<String, String> details = TombstoneParser.parse(logPath, emergency);
                JSONObject object = new JSONObject(details);
                String logContent = object.toString();
                Log.e(TAG, "[Betauper] anrFastCallback called:" + logContent);
                TombstoneManager.deleteTombstone(logPath);
            }
        };

        // Rethrow is enabled for all three kinds, so each crash is passed on after the callback
        // runs.
        params.setJavaRethrow(true).setJavaCallback(anrFastCallback);
        params.setAnrRethrow(true).setAnrCallback(anrFastCallback);
        params.setNativeRethrow(true).setNativeCallback(anrFastCallback);

        // The result code from XCrash.init is only logged and not acted on.
        int initResult = XCrash.init(application, params);
        Log.d(TAG, "[Betauper] xCrash SDK init: end >>>>> " + initResult);
    }
}
