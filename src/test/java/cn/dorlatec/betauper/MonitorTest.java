/*
 * Robolectric tests of the mpas performance monitoring: start-up time, the cost of each page,
 * runtime samples from PerfSampler, frame rates from FrameTrace, foreground time, current-activity
 * tracking and the individual collectors. Activity lifecycles are driven through Robolectric
 * controllers. Results are read from the reports the monitors post to the mock server
 * (reports(kind), whose value field is itself a JSON string), from MkvUtil, or from the log. Most
 * reporting happens only after init has been confirmed (isDone), which confirmed() arranges and
 * clears beforehand.
 */
package cn.dorlatec.betauper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.dorlatec.betauper.mpas.ActivitySession;
import cn.dorlatec.betauper.mpas.PerfSampler;
import cn.dorlatec.betauper.mpas.collector.CpuCollector;
import cn.dorlatec.betauper.mpas.collector.MemoryCollector;
import cn.dorlatec.betauper.mpas.collector.ThreadNumCollector;
import cn.dorlatec.betauper.mpas.monitor.ActivityPerfMonitor;
import cn.dorlatec.betauper.mpas.monitor.ForegroundMonitor;
import cn.dorlatec.betauper.mpas.observable.ApplicationLifecycleObservable;
import cn.dorlatec.betauper.mpas.trace.FrameTrace;
import cn.dorlatec.betauper.utils.MkvUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.PandoraEntryActivity;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest extends HostTestBase {

    private static final String PAGE = "io.dcloud.PandoraEntryActivity";

    /** The app is open and init has confirmed its key; the next launch is measured. */
    private void confirmed() throws Exception {
        confirmInit(module(), "{}");
        // Closing the first activity yields two page-cost reports, one for stop and one for
        // destroy. The test waits for both and then clears the recorded requests, so counts in the
        // test start from zero on the next launch.
        main.pause().stop().destroy();
        pumpUntil(() -> reports("cost").size() == 2);
        requests.clear();
        main = null;
    }

    private JSONObject value(JSONObject report) {
        // The report's value field holds JSON as a string, so it is parsed a second time.
        return JSON.parseObject(report.getString("value"));
    }

    @Test
    public void startUpIsReportedOnceUntilAnotherActivityComesToTheFront() throws Exception {
        confirmed();
        // The entry activity starts 30 ms before the main one, and startUpCost of at least 30
        // shows that the timing runs from the entry. The query lists versionNo before versionName,
        // unlike the checkUpdate URL.
        ActivityController<PandoraEntry> entry = Robolectric.buildActivity(PandoraEntry.class).setup();
        pump(30);
        main = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        pumpUntil(() -> reports("startup").size() == 1);
        JSONObject startup = reports("startup").get(0);
        assertTrue(value(startup).getLongValue("startUpCost") >= 30);
        assertEquals("key=demo-key&packageName=" + application.getPackageName() + "&versionNo=100&versionName=1.0.0", startup.getString("query"));

        // Pausing and resuming the same activity does not report again; only another activity
        // coming to the front and then leaving resets it.
        main.pause().resume();
        pump(300);
        assertEquals(1, reports("startup").size());
        main.pause();
        entry.pause().resume();
        entry.pause();
        main.resume();
        pumpUntil(() -> reports("startup").size() == 2);
    }

    @Test
    public void pageCostIsReportedOnStopAndDestroy() throws Exception {
        // Stopping reports stayTime (at least the 100 ms pumped) together with flowCost, and
        // destroying reports an equal value a second time.
        confirmed();
        launch();
        pump(100);
        main.pause().stop();
        pumpUntil(() -> reports("cost").size() == 1);
        JSONObject cost = value(reports("cost").get(0));
        assertTrue(cost.getLongValue("stayTime") >= 100);
        assertTrue(cost.containsKey("flowCost"));
        main.destroy();
        pumpUntil(() -> reports("cost").size() == 2);
        assertEquals(cost, value(reports("cost").get(1)));
    }

    @Test
    public void runtimeSamplesAreKeptAndReportedUntilOneSucceedsThenEachMinute() throws Exception {
        confirmed();
        // Status reports fail with 500 from the start, which exercises the resend path below.
        answers.put("/basic/statusReport", new MockResponse().setResponseCode(500));
        launch();
        PerfSampler sampler = PerfSampler.getInstance();
        assertTrue(sampler.isStarted());
        pumpUntil(() -> reports("runtime").size() == 1);
        JSONObject runtime = value(reports("runtime").get(0));
        MkvUtil kv = MkvUtil.getInstance();
        // The runtime report is built from the last sample stored in MkvUtil, with memory given as
        // the ratio of used to total memory.
        assertEquals(kv.decodeString("fps"), runtime.getString("fps"));
        assertEquals(kv.decodeString("cpuApp"), runtime.getString("cpu"));
        assertEquals(PerfSampler.getRatio(Integer.parseInt(kv.decodeString("memoryUsed")), Integer.parseInt(kv.decodeString("totalMemory"))),
                runtime.getString("memory"));

        // The first activity start samples, the second one too; a failed report is sent again with
        // the next sample, 3 s later; after a successful one, only once a minute.
        int sent = 2;
        pumpUntil(() -> reports("runtime").size() == sent);
        // Each sample is 3 s apart: this one resends the failed report, and the next one, after
        // the 200 answer, is the first success.
        pump(3000);
        pumpUntil(() -> reports("runtime").size() == sent + 1);
        answers.put("/basic/statusReport", ok("\"recorded\""));
        pump(3000);
        pumpUntil(() -> reports("runtime").size() == sent + 2);
        // A sample within a minute of the success sends nothing, checked 300 ms past the sample.
        pump(3000);
        pump(300);
        assertEquals(sent + 2, reports("runtime").size());
        // Backdates the last successful report by 60 s, so the next sample counts as a minute
        // later and is sent.
        ReflectionHelpers.setField(sampler, "reportStartTime", System.currentTimeMillis() - 60 * 1000);
        pump(3000);
        pumpUntil(() -> reports("runtime").size() == sent + 3);

        // Going to the background stops it; so does a sample without a confirmed init.
        main.pause().stop();
        assertFalse(sampler.isStarted());
        main.start();
        assertTrue(sampler.isStarted());
        // With isDone cleared, the next sample finds init unconfirmed and stops the sampler.
        kv.encode("isDone", false);
        pump(3000);
        pumpUntil(() -> !sampler.isStarted());
    }

    @Test
    public void framesDrawnInTheForegroundGiveFpsAndDropCounts() throws Exception {
        // Works without init: frame tracing depends only on the activity being in the foreground.
        launch();
        Map<String, String> result = FrameTrace.getInstance().getResult();
        // The first frame sets the baseline; the first one measured takes 800 ms (49 dropped: frozen).
        for (int frame = 0; frame < 100 && !result.containsKey("value"); frame++) {
            // Robolectric has no surface to draw on: the draw a device does between frames.
            main.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
            pump(frame == 1 ? 800 : 16);
            // Real time also passes between frames, not only the pumped time.
            Thread.sleep(50);
        }
        int fps = Integer.parseInt(result.get("value"));
        assertTrue(fps > 0 && fps <= 60);
        assertEquals("1", result.get("frozen"));
        assertEquals("0", result.get("high"));
        assertEquals("0", result.get("middle"));
        assertEquals("0", result.get("normal"));
        // The session keeps the same result as JSON.
        assertEquals(JSON.toJSONString(result), ActivityPerfMonitor.getInstance().getCurrentSession().activityFrameTrace);
    }

    @Test
    public void foregroundTimeRunsFromForegroundToBackground() throws Exception {
        launch();
        pump(500);
        main.pause().stop();
        // Splitting the log on the marker gives exactly two parts when exactly one background time
        // was logged, and the figure after it is the measured milliseconds.
        String[] measured = logs("ForegroundMonitor").split(" onAppBackground:");
        assertEquals(2, measured.length);
        assertTrue(Long.parseLong(measured[1].trim()) >= 500);
        // A second background without a foreground in between logs nothing.
        ForegroundMonitor.getInstance().onAppBackground();
        assertEquals(2, logs("ForegroundMonitor").split(" onAppBackground:").length);
    }

    @Test
    public void theActivityInFrontStaysCurrentWhileAnotherStopsAndIsDestroyed() throws Exception {
        // Marks init as confirmed directly, without a server round trip.
        MkvUtil.getInstance().encode("isDone", true);
        ApplicationLifecycleObservable observable = ApplicationLifecycleObservable.getInstance();
        // The entry is paused before main is set up, so main is in front when the entry stops and
        // is destroyed.
        ActivityController<PandoraEntry> entry = Robolectric.buildActivity(PandoraEntry.class).setup().pause();
        main = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        entry.stop();
        assertSame(main.get(), observable.getmCurrentActivity());
        entry.destroy();
        assertSame(main.get(), observable.getmCurrentActivity());
        // The entry's stop and destroy reach the monitors as the entry's: no page cost for them.
        pumpUntil(() -> reports("startup").size() == 1);
        pump(300);
        assertTrue(reports("cost").isEmpty());
    }

    @Test
    public void collectorsWriteTheirFigures() throws Exception {
        launch();
        HashMap<String, String> data = new HashMap<>();
        // The app's row in Android's top (src/test/bin/top): 8% of all cores.
        ShadowProcess.setPid(4242);
        new CpuCollector().doCollect(data);
        assertEquals("0", data.get("cpuTotal"));
        assertEquals(String.valueOf((int) Math.ceil(8.0 / Runtime.getRuntime().availableProcessors())), data.get("cpuApp"));

        ActivitySession session = ActivityPerfMonitor.getInstance().getCurrentSession();
        // Zeroed so that the collector records the start value again; the last assertion shows it
        // stores the used bytes, which come to the same figure in MB.
        session.memoryUsageOnStart = 0;
        new MemoryCollector().doCollect(data);
        long used = Long.parseLong(data.get("memoryUsed"));
        // memoryMax is the VM's maxMemory in MB.
        assertEquals(Runtime.getRuntime().maxMemory() / 1024 / 1024, Long.parseLong(data.get("memoryMax")));
        assertTrue(used > 0 && used <= Long.parseLong(data.get("totalMemory")));
        assertEquals(used, session.memoryUsageOnStart / 1024 / 1024);

        new ThreadNumCollector().doCollect(data);
        assertTrue(Integer.parseInt(data.get("threadNum")) > 1);
        // The list of thread names includes the thread running the test.
        assertTrue(data.get("threadName").contains(Thread.currentThread().getName()));
    }
}
