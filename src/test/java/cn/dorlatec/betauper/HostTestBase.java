/*
 * Shared setup for host tests. Before each test it resets the plug-in's singletons and starts a
 * MockWebServer whose dispatcher records every request and answers from the answers map. It points
 * the network client at that server through the betauper.server property, writes a manifest and
 * runs the package.json hook on the application. Tests then call launch or module, script answers
 * with ok, fail, initData and updateData, and inspect requests, reports and logs. The main
 * looper's clock stays paused, so pump and pumpUntil advance it explicitly.
 */
package cn.dorlatec.betauper;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import cn.dorlatec.betauper.mpas.PerfSampler;
import cn.dorlatec.betauper.mpas.monitor.ActivityPerfMonitor;
import cn.dorlatec.betauper.mpas.monitor.ForegroundMonitor;
import cn.dorlatec.betauper.mpas.observable.ApplicationLifecycleObservable;
import cn.dorlatec.betauper.mpas.trace.FrameTrace;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.NoDoubleClickUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import xcrash.XCrash;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the plug-in as its host does (package.json's hook on the Application) against a
 * MockWebServer upgrade center, and launches the runtime's activities on demand.
 */
public abstract class HostTestBase {

    /**
     * Written to both runtime fields and used for the www folder.
     */
    protected static final String APP_ID = "__UNI__TEST";
    /**
     * Captured when the class loads, before any hook installs a handler, and restored before each
     * test.
     */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    protected MockWebServer server;
    protected Application application;
    /**
     * Set by launch; module reuses this activity instead of launching again.
     */
    protected ActivityController<PandoraEntryActivity> main;
    /** Answers by request path; statusReport is accepted unless a test says otherwise. */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order. The dispatcher runs on server threads, so this list and the
     * answers map are concurrent collections.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Runs first, so the hook below starts from cleared state.
        resetSingletons();
        // Frames come only when the looper clock is advanced.
        ShadowChoreographer.setPaused(true);
        answers.put("/basic/statusReport", ok("\"recorded\""));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                return answer(request);
            }
        });
        server.start();
        // Set before the hook, so NetworkManager.init picks up the mock server; server.url("/")
        // ends in "/" as Retrofit requires.
        System.setProperty("betauper.server", server.url("/").toString());
        BaseInfo.sDefaultBootApp = APP_ID;
        BaseInfo.sCurrentAppOriginalAppid = APP_ID;
        application = RuntimeEnvironment.getApplication();
        // The app's current version is 1.0.0, code 100.
        writeConfig(www(), APP_ID, "1.0.0", 100);
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).newInstance()).onCreate(application);
    }

    protected MockResponse answer(RecordedRequest request) {
        MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
        // Any path with no scripted answer gets a 404.
        return answer != null ? answer : new MockResponse().setResponseCode(404);
    }

    @After
    public void stopHost() throws Exception {
        // Runs after every test, pass or fail, stopping the sampler and then the server.
        PerfSampler.getInstance().stop();
        server.shutdown();
    }

    /** The plug-in's singletons outlive a test; each test starts from a fresh process's. */
    private static void resetSingletons() {
        // Clears the static instances by field name; a name that does not match the class's own
        // field makes ReflectionHelpers throw.
        ReflectionHelpers.setStaticField(PerfSampler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FrameTrace.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ActivityPerfMonitor.class, "activityPerfMonitor", null);
        ReflectionHelpers.setStaticField(ForegroundMonitor.class, "foregroundMonitor", null);
        // The holder's INSTANCE is replaced with a newly built observable rather than cleared, so
        // observers added in an earlier test are dropped.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(HostTestBase.class.getClassLoader(),
                ApplicationLifecycleObservable.class.getName() + "$ApplicationLifecycleObservableHolder"),
                "INSTANCE", ReflectionHelpers.callConstructor(ApplicationLifecycleObservable.class));
        NoDoubleClickUtil.mId = -1;
        // Clearing XCrash's initialized flag lets the hook run XCrash.init again in this test.
        ReflectionHelpers.setStaticField(XCrash.class, "initialized", false);
        // Restores the handler captured at class load, undoing what the previous test's hook and
        // CrashHandler installed.
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
    }

    protected File www() {
        return new File(application.getFilesDir(), "apps/" + APP_ID + "/www");
    }

    protected static void writeConfig(File folder, String appid, String versionName, int versionCode) throws Exception {
        folder.mkdirs();
        // For example, writeConfig(www(), "__UNI__TEST", "1.0.0", 100) writes
        // {"id":"__UNI__TEST","version":{"name":"1.0.0","code":100}}; values go in without
        // escaping.
        Files.write(new File(folder, "manifest.json").toPath(), ("{\"id\":\"" + appid + "\",\"version\":{\"name\":\""
                + versionName + "\",\"code\":" + versionCode + "}}").getBytes(StandardCharsets.UTF_8));
    }

    /** The runtime's launch: its entry activity starts the main one and finishes. */
    protected PandoraEntryActivity launch() {
        // The entry activity is paused before the main one is set up, and destroyed after it,
        // following the hand-over order.
        ActivityController<PandoraEntry> entry = Robolectric.buildActivity(PandoraEntry.class).setup().pause();
        main = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        entry.stop().destroy();
        return main.get();
    }

    /** The module as the runtime binds it to the main activity. */
    protected BetauperModule module() {
        BetauperModule module = new BetauperModule();
        // Bound to the current main activity, launching one first if no test has done so.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(main != null ? main.get() : launch());
        return module;
    }

    protected static MockResponse ok(String dataJson) {
        // Wraps the data in the success envelope. For example, ok("\"recorded\"") gives
        // {"code":200,"message":"ok","data":"recorded"}.
        return new MockResponse().setBody("{\"code\":200,\"message\":\"ok\",\"data\":" + dataJson + "}");
    }

    protected static MockResponse fail(int code, String message) {
        // A failure envelope with null data; the message is inserted without escaping.
        return new MockResponse().setBody("{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":null}");
    }

    protected static String initData(String packageName) {
        return "{\"id\":\"1\",\"user_id\":\"1\",\"name\":\"Demo\",\"platform\":\"android\",\"package_name\":\"" + packageName + "\"}";
    }

    /** An upgrade answer; extra holds more top-level fields, upgrade more upgradeData fields. */
    protected String updateData(String layout, boolean hasUpgrade, String extra, String upgrade) {
        // upgradeData always holds version 1.1.0, code 110, and a download URL on the mock server.
        // Because they are pasted after other fields, extra and upgrade must each start with a
        // comma, for example ",\"forceUpgrade\":true".
        return "{\"name\":\"Demo\",\"icon\":\"" + server.url("/icon.png") + "\",\"platform\":\"android\",\"package_name\":\""
                + application.getPackageName() + "\",\"layout\":\"" + layout + "\",\"diyLayout\":false" + extra
                + ",\"upgradeData\":{\"type\":3,\"version\":\"1.1.0\",\"versionCode\":\"110\",\"hasUpgrade\":" + hasUpgrade
                + ",\"downloadUrl\":\"" + server.url("/files/demo.apk") + "\"" + upgrade + "}}";
    }

    /** Confirms init as the module does, so that checks and reports run. */
    protected void confirmInit(BetauperModule module, String options) throws Exception {
        // The init answer carries this application's own package name; the module's last two init
        // arguments are null.
        answers.put("/basic/init", ok(initData(application.getPackageName())));
        module.init("demo-key", JSON.parseObject(options), null, null);
        // Waits until "isDone" reads true in MkvUtil, or fails after 10 s.
        pumpUntil(() -> MkvUtil.getInstance().decodeBoolean("isDone"));
    }

    protected List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            // Only the encoded path is compared, so query strings make no difference.
            if (request.getRequestUrl().encodedPath().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The reports of one type, as the body's "type" names it. */
    protected List<JSONObject> reports(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (RecordedRequest request : requests("/basic/statusReport")) {
            // clone reads a copy, leaving the recorded body intact for later calls.
            JSONObject body = JSON.parseObject(request.getBody().clone().readUtf8());
            if (type.equals(body.getString("type"))) {
                // The request's URL query is added to the returned body under "query", so tests
                // can check it alongside the body fields.
                body.put("query", request.getRequestUrl().query());
                found.add(body);
            }
        }
        return found;
    }

    /** What the tag has logged, one message a line. */
    protected static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message is kept; the level and any throwable are dropped.
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** Runs the main thread, its clock moving with real time, until the condition holds (10 s at most). */
    protected static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of pump(10): up to 10 s of sleep plus 10 s of looper time, stopping
        // as soon as the condition holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pump(10);
        }
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    protected static void pump(long millis) throws InterruptedException {
        // Sleeping first lets background threads post their results, which idleFor then runs with
        // the clock moved by the same amount.
        Thread.sleep(millis);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
