/*
 * Checks what the host hook sets up when the application starts, and how the crash handlers chain.
 * The base class runs the hook against a mock server before each test. The first test checks
 * storage, lifecycle observers, the xCrash init result, the network client and activity
 * monitoring. The other two install a recording default handler and verify that a crash is logged
 * and forwarded exactly once.
 */
package cn.dorlatec.betauper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.dorlatec.betauper.mpas.monitor.ActivityPerfMonitor;
import cn.dorlatec.betauper.mpas.observable.ApplicationLifecycleObservable;
import cn.dorlatec.betauper.net.INetworkService;
import cn.dorlatec.betauper.utils.CrashHandler;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.network.NetworkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest extends HostTestBase {

    @Test
    public void onCreateReadiesStorageNetworkMonitorsAndXCrash() throws Exception {
        // A write and read through MkvUtil shows its storage is ready; a boolean never stored
        // reads false.
        MkvUtil.getInstance().encode("key", "kept");
        assertEquals("kept", MkvUtil.getInstance().decodeString("key"));
        assertFalse(MkvUtil.getInstance().decodeBoolean("isDone"));
        // The hook leaves exactly two observers on the lifecycle observable.
        assertEquals(2, ApplicationLifecycleObservable.getInstance().countObservers());
        // xCrash's native part cannot load off-device: init returns -2 (LOAD_LIBRARY_FAILED).
        assertTrue(logs("Betauper_AppProxy").contains("xCrash SDK init: end >>>>> -2"));
        // After the hook, the default uncaught-exception handler is xCrash's Java handler.
        assertEquals("xcrash.JavaCrashHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());

        // The network layer is ready: a service call reaches the upgrade center.
        answers.put("/basic/init", ok(initData("x")));
        // blockingFirst waits for the mock server's answer. The recorded request shows the key as
        // a query parameter and an "os" header set to "android".
        NetworkManager.createService(INetworkService.class).init("k").blockingFirst();
        assertEquals("/basic/init?key=k", requests.get(0).getPath());
        assertEquals("android", requests.get(0).getHeader("os"));

        // The monitors are registered: launching the app opens a session per activity.
        launch();
        // The session is keyed by the main activity's class name.
        assertTrue(ActivityPerfMonitor.getInstance().containsSession("io.dcloud.PandoraEntryActivity"));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenForwarded() {
        List<Throwable> forwarded = new ArrayList<>();
        // Installed before init, so CrashHandler records this recorder as the handler to forward
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
        CrashHandler.getInstance().init(application);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        IllegalStateException crash = new IllegalStateException("boom");
        // Calling the default handler directly acts like an uncaught exception without ending the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, forwarded.size());
        assertSame(crash, forwarded.get(0));
        // The log holds the exception's toString: the class name, then the message.
        assertTrue(logs("CrashHandler").contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void xCrashCallbackLogsTheTombstoneAndDeletesIt() throws Exception {
        List<Throwable> forwarded = new ArrayList<>();
        // Taken right after the hook, while xCrash's handler is still the default.
        Thread.UncaughtExceptionHandler xcrash = Thread.getDefaultUncaughtExceptionHandler();
        // xCrash rethrows to the handler before it, CrashHandler, which forwards to the host's.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
        CrashHandler.getInstance().init(application);
        xcrash.uncaughtException(Thread.currentThread(), new RuntimeException("native-free crash"));

        // Exactly one forwarded crash shows the chain reaches the recorder once and does not loop.
        assertEquals(1, forwarded.size());
        String log = logs("Betauper_AppProxy");
        assertTrue(log.contains("anrFastCallback called:{"));
        assertTrue(log.contains("native-free crash"));
        // The tombstones folder must still exist and be empty once the callback has deleted the
        // file.
        File tombstones = new File(application.getFilesDir(), "tombstones");
        assertNotNull(tombstones.list());
        assertEquals(0, tombstones.list().length);
    }
}
