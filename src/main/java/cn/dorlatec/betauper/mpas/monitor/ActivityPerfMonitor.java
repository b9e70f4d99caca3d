/*
 * Tracks per-activity performance sessions from activity lifecycle callbacks and reports startup
 * and page-cost figures for the entry activity. Each callback looks up or creates an
 * ActivitySession keyed by the activity's class name. It then stamps that session with times,
 * traffic counters or memory readings, while frame tracing is resumed and paused along with the
 * activity. Startup duration comes from two instance timestamps, set in onActivityCreated and
 * onActivityResumed. Stay time and traffic come from the entry session's start and end values. The
 * callbacks set the static reportType before handing reportData to a background thread, which
 * picks the payload from it and posts it to the status-report endpoint.
 */
package cn.dorlatec.betauper.mpas.monitor;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.hutool.core.thread.ThreadUtil;
import cn.dorlatec.betauper.bean.HttpResponse;
import cn.dorlatec.betauper.mpas.ActivitySession;
import cn.dorlatec.betauper.mpas.MobileTrafficCalculator;
import cn.dorlatec.betauper.mpas.PerfSampler;
import cn.dorlatec.betauper.mpas.collector.MemoryCollector;
import cn.dorlatec.betauper.mpas.observable.BaseLifecycleObserver;
import cn.dorlatec.betauper.mpas.trace.FrameTrace;
import cn.dorlatec.betauper.net.INetworkService;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.network.NetworkManager;
import cn.dorlatec.network.observer.HttpObserver;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ActivityPerfMonitor extends BaseLifecycleObserver {

    private static ActivityPerfMonitor activityPerfMonitor;

    /**
     * Sessions are keyed by fully qualified activity class name. Entries are added by getSession
     * and never removed here, so a session keeps its values across repeated visits to the same
     * activity.
     */
    private ConcurrentHashMap<String, ActivitySession> sessionConcurrentHashMap = new ConcurrentHashMap<>();

    /**
     * Class name of the activity last passed to onChange. It stays null until the first change,
     * and until then getCurrentSession returns null.
     */
    private String currentScene;


    private static String TAG = "ActivityPerfMonitor";

    /**
     * 本次进程的应用启动开始时间
     */
    private long beginDrawTimeStamp;

    /**
     * 本次进程的应用启动结束时间
     */
    private long endDrawTimeStamp;


    /**
     * Set when the entry activity pauses and cleared in onChange. While it is set,
     * onActivityResumed only resumes frame tracing and skips the startup end stamp and the report.
     */
    private boolean isActivityPaused;


    /**
     * Static and shared between the lifecycle callbacks, which write it on the calling thread, and
     * reportData, which reads it later on the worker thread to choose between a cost payload and a
     * startup payload.
     */
    private static String reportType;

    private ActivityPerfMonitor() {
    }


    /**
     * Lazily creates the single instance, checking for null again inside the class lock so that
     * two racing first callers do not each build one.
     */
    public static ActivityPerfMonitor getInstance() {
        if (activityPerfMonitor == null) {
            synchronized (ActivityPerfMonitor.class) {
                if (activityPerfMonitor == null) {
                    activityPerfMonitor = new ActivityPerfMonitor();
                }
            }
        }
        return activityPerfMonitor;
    }


    /**
     * 获取应用启动耗时。
     *
     * @return 负值表示绘制开始时间/绘制结束时间有问题，正值表示正常 (单位：ms)。
     */
    private long getStartUpCost() {
        long startUpCost = endDrawTimeStamp - beginDrawTimeStamp;
        // A non-positive difference and an unset begin stamp (still 0) both yield -1. For example,
        // begin 1000 and end 1800 give 800, while begin 0 gives -1 even if end is later.
        if (startUpCost > 0 && beginDrawTimeStamp > 0) {
            return startUpCost;
        } else {
            return -1;
        }
    }


    /**
     * Get-or-create: an unknown name gets a fresh session from the factory, tagged with that name
     * and stored. Callers never get null, and repeated names share one session.
     */
    public ActivitySession getSession(String activityName) {
        if (sessionConcurrentHashMap.containsKey(activityName)) {
            return sessionConcurrentHashMap.get(activityName);
        }
        ActivitySession session = ActivitySession.Factory.newInstance();
        session.activityName = activityName;
        sessionConcurrentHashMap.put(activityName, session);
        return session;
    }


    public boolean containsSession(String activityName) {
        return sessionConcurrentHashMap.containsKey(activityName);
    }


    /**
     * Returns the live map itself, so callers see, and can change, the monitor's own sessions.
     */
    public Map<String, ActivitySession> getSessionMap() {
        return sessionConcurrentHashMap;
    }


    /**
     * Goes through getSession, so it creates an empty session for the current scene if none exists
     * yet.
     */
    public ActivitySession getCurrentSession() {
        if (TextUtils.isEmpty(currentScene)) {
            return null;
        } else {
            return getSession(currentScene);
        }
    }

    /**
     * Frame tracing runs only on Jelly Bean (API 16) and above.
     */
    void pauseFrameTrace(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            FrameTrace.getInstance().removeDrawListener(activity);
            FrameTrace.getInstance().pause();
        }
    }

    void resumeFrameTrace(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            FrameTrace.getInstance().addDrawListener(activity);
            FrameTrace.getInstance().resume();
        }
    }

    @Override
    public void onChange(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityChange >>>>>> " + activity.getComponentName().getClassName());
        super.onChange(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            FrameTrace.getInstance().setCurrentScene(activity.getComponentName().getClassName());
        }
        // Clearing the pause flag here lets the next resume of the entry activity record the
        // startup end time and report again.
        isActivityPaused = false;
        currentScene = activity.getComponentName().getClassName();
    }

    @Override
    public void onActivityCreated(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityCreated >>>>>> " + activity.getComponentName().getClassName());
        super.onActivityCreated(activity);
        ActivitySession session = getSession(activity.getComponentName().getClassName());
        session.getCommonDataEntity().onCreateTimeStamp = System.currentTimeMillis();
        // Only this class name marks the startup begin. The same instant is stored both on the
        // session and on the monitor field that getStartUpCost reads.
        if (activity.getComponentName().getClassName().equals("io.dcloud.PandoraEntry")) {
            session.getCommonDataEntity().beginDrawTimeStamp = System.currentTimeMillis();
            beginDrawTimeStamp = System.currentTimeMillis();
            Log.e(TAG, "[Betauper] 记录启动开始时间:beginDrawTimeStamp >>>>>> " + System.currentTimeMillis());
        }
        // The session gets a memory reading at creation and another in onActivityStarted, both
        // through recordMemoryUsage.
        session.recordMemoryUsage(MemoryCollector.getUsedMemory());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityResumed >>>>>> " + activity.getComponentName().getClassName());
        super.onActivityResumed(activity);
        // Frame tracing is resumed before the pause check, so it restarts on every resume,
        // including those that return early.
        resumeFrameTrace(activity);

        if (isActivityPaused) {
            return;
        }

        ActivitySession session = getSession(activity.getComponentName().getClassName());

        // Resuming the entry activity sets the startup end stamp and sends a startup report,
        // because onActivityResumed is not one of the cost report types.
        if (activity.getComponentName().getClassName().equals("io.dcloud.PandoraEntryActivity")) {
            session.getCommonDataEntity().endDrawTimeStamp = System.currentTimeMillis();
            endDrawTimeStamp = System.currentTimeMillis();
            Log.e(TAG, "[Betauper] 记录启动结束时间:endDrawTimeStamp >>>>>> " + System.currentTimeMillis());
            reportType = "onActivityResumed";
            asyncReport();
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityStarted >>>>>> " + activity.getComponentName().getClassName());
        super.onActivityStarted(activity);
        ActivitySession session = getSession(activity.getComponentName().getClassName());
        session.getCommonDataEntity().startTrafficFlow = MobileTrafficCalculator.getApplicationTrafficFlow(activity.getApplicationContext());
        Log.e(TAG, "[Betauper] 进入页面流量戳:startTrafficFlow >>>>>> " + session.getCommonDataEntity().startTrafficFlow);

        session.getCommonDataEntity().startTimestamp = System.currentTimeMillis();
        Log.e(TAG, "[Betauper] 进入页面时间戳:startTimestamp >>>>>> " + System.currentTimeMillis());
        // The first start launches the sampler; later starts only ask it for an extra sample.
        if (!PerfSampler.getInstance().isStarted()) {
            PerfSampler.getInstance().start();
        } else {
            PerfSampler.getInstance().postDoSample();
        }
        long usedMemory = MemoryCollector.getUsedMemory();
        session.recordMemoryUsage(usedMemory);
        Log.e(TAG, "[Betauper] 已使用内存:UsedMemory >>>>>> " + usedMemory);
        Log.e(TAG, "[Betauper] 最大内存增量:getMaxMemoryIncr >>>>>> " + session.getMaxMemoryIncr());
        // Clearing reportType here means a report read after this point is sent as a startup
        // payload, unless a stop or destroy sets it again.
        reportType = "";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityPaused >>>>>> " + activity.getComponentName().getClassName());
        super.onActivityPaused(activity);


        // Only the entry activity sets the pause flag. Pausing any other activity just pauses
        // frame tracing.
        if (activity.getComponentName().getClassName().equals("io.dcloud.PandoraEntryActivity")) {
            isActivityPaused = true;
        }

        pauseFrameTrace(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityStopped >>>>>> " + activity.getComponentName().getClassName());
        super.onActivityStopped(activity);

        // Stay time and traffic cost are closed out only for the entry activity, pairing with the
        // start values written in onActivityStarted, and a cost report follows.
        if (activity.getComponentName().getClassName().equals("io.dcloud.PandoraEntryActivity")) {
            ActivitySession session = getSession(activity.getComponentName().getClassName());
            session.getCommonDataEntity().endTrafficFlow = MobileTrafficCalculator.getApplicationTrafficFlow(activity.getApplicationContext());
            Log.e(TAG, "[Betauper] 离开页面流量戳:endTrafficFlow >>>>>> " + session.getCommonDataEntity().endTrafficFlow);
            session.getCommonDataEntity().endTimestamp = System.currentTimeMillis();
            Log.e(TAG, "[Betauper] 离开页面时间戳:endTimestamp >>>>>> " + System.currentTimeMillis());
            reportType = "onActivityStopped";
            asyncReport();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.e(TAG, "[Betauper] onActivityDestroyed >>>>>> " + activity.getComponentName().getClassName());
        super.onActivityDestroyed(activity);

        if (activity.getComponentName().getClassName().equals("io.dcloud.PandoraEntryActivity")) {
            // Destroy sends a cost payload built from whatever end values onActivityStopped last
            // recorded.
            reportType = "onActivityDestroyed";
            asyncReport();
        }
    }

    @Override
    public void onAppBackground() {
        // The sampler is started again by the next onActivityStarted, which checks isStarted
        // first.
        super.onAppBackground();
        //APP切后台后主动停止采集
        PerfSampler.getInstance().stop();
    }


    private void asyncReport() {
        // Runs the shared runnable on hutool's thread pool, which keeps the network call off the
        // lifecycle callback thread.
        ThreadUtil.execute(workRunnable);
    }


    private final Runnable workRunnable = new Runnable() {
        @Override
        public void run() {
            reportData();
        }
    };


    public void reportData() {
        // Always reads the entry activity's session, whichever activity triggered the report.
        ActivitySession session = getSession("io.dcloud.PandoraEntryActivity");
        ActivitySession.CommonDataEntity dataEntity = session.getCommonDataEntity();
        MkvUtil kv = MkvUtil.getInstance();
        String key = kv.decodeString("key");
        String appPkName = kv.decodeString("pkName");
        String appVersionCode = kv.decodeString("versionCode");
        String appVersionName = kv.decodeString("versionName");
        boolean isDoneInit = kv.decodeBoolean("isDone");
        Log.d(TAG, "[Betauper] init isDone >>>>>" + isDoneInit);

        // Nothing is sent until the stored isDone flag is true.
        if (!isDoneInit) {
            return;
        }

        HashMap<String, String> construct = new HashMap<>();

        Log.d(TAG, "[Betauper] reportType >>>>> :" + reportType);
        HashMap<String, String> valueMap = new HashMap<>();
        // Stop and destroy send type cost with flow cost and stay time. Any other value, including
        // onActivityResumed and the empty string, sends type startup.
        if (reportType.equals("onActivityDestroyed") || reportType.equals("onActivityStopped")) {
            Log.e(TAG, "[Betauper] 页面累计流量:getFlowCost >>>>>> " + dataEntity.getFlowCost());
            Log.e(TAG, "[Betauper] 页面停留时间:getStayTime >>>>>> " + dataEntity.getStayTime());
            construct.put("type", "cost");
            valueMap.put("flowCost", dataEntity.getFlowCost() + "");
            valueMap.put("stayTime", dataEntity.getStayTime() + "");
            construct.put("value", JSON.toJSONString(valueMap));
        } else {
            Log.e(TAG, "[Betauper] 应用启动耗时:getStartUpCost >>>>>> " + getStartUpCost());
            construct.put("type", "startup");
            valueMap.put("startUpCost", getStartUpCost() + "");
            construct.put("value", JSON.toJSONString(valueMap));
        }


        // The value entry is itself a JSON string, so the body nests it as text, e.g.
        // {"type":"startup","value":"{\"startUpCost\":\"800\"}"}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(construct));
        //创建服务类
        NetworkManager.createService(INetworkService.class).statusReport(key, appPkName, appVersionCode, appVersionName, body).compose(NetworkManager.applySchedulers(new HttpObserver<HttpResponse<String>>() {
            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(HttpResponse<String> response) {

            }
        }));
    }


}
