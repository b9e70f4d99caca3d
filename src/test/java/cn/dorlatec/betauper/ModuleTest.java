/*
 * Robolectric tests of BetauperModule's calls from JS (init, checkUpdate, checkUpdateForce and
 * forUpdate) and of InitUtil, run against the mock server and MkvUtil storage that HostTestBase
 * provides. Every callback object lands in resolved or injected, so a test asserts both how many
 * calls succeeded or failed and what they carried. A confirmed init stores isDone with the package
 * and version figures that later checks send, and checks depend on it. A check that finds no
 * update stores nextFragmentTime, and until then plain checks show nothing.
 */
package cn.dorlatec.betauper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.dorlatec.betauper.ui.UpgradeFragment;
import cn.dorlatec.betauper.utils.InitUtil;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.NoDoubleClickUtil;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest extends HostTestBase {

    /**
     * Each callback appends its argument in call order, so a test can wait on the list size and
     * then read the newest entry.
     */
    private final List<Object> resolved = new ArrayList<>();
    private final List<Object> injected = new ArrayList<>();
    private final UniJSCallback resolve = resolved::add;
    private final UniJSCallback inject = injected::add;

    /**
     * Message of the latest failure; throws if nothing has failed yet.
     */
    private String injectedMsg() {
        return ((JSONObject) injected.get(injected.size() - 1)).getString("msg");
    }

    /**
     * The upgrade dialog shown on the main activity, found by its fragment tag; null when none is
     * showing.
     */
    private UpgradeFragment dialog() {
        return (UpgradeFragment) main.get().getSupportFragmentManager().findFragmentByTag("UpgradeFragment");
    }

    /**
     * Runs one check and returns once its checkUpdate request has reached the server and 200 ms
     * more have passed, time for the response to become a dialog or a toast. It waits on the
     * request count rather than on a callback because a check that finds no update resolves
     * nothing, so every call made through here must send a request.
     */
    private void check(BetauperModule module, boolean force) throws Exception {
        // Cleared before each call, as every test that makes calls back to back does.
        NoDoubleClickUtil.mId = -1;
        int before = requests("/basic/checkUpdate").size();
        if (force) {
            module.checkUpdateForce(resolve, inject);
        } else {
            module.checkUpdate(resolve, inject);
        }
        pumpUntil(() -> requests("/basic/checkUpdate").size() > before);
        pump(200);
    }

    @Test
    public void initConfirmsAMatchingKeyAndOptionsWinOverTheConfig() throws Exception {
        // An empty options object leaves the app's own version (1.0.0, 100) in storage; the second
        // init shows options taking precedence.
        BetauperModule module = module();
        answers.put("/basic/init", ok(initData(application.getPackageName())));
        module.init("demo-key", JSON.parseObject("{}"), resolve, inject);
        pumpUntil(() -> !resolved.isEmpty());
        // Success resolves with code "0" and marks init as confirmed.
        assertEquals("0", ((JSONObject) resolved.get(0)).getString("code"));
        assertTrue(MkvUtil.getInstance().decodeBoolean("isDone"));
        assertEquals("/basic/init?key=demo-key", requests.get(0).getPath());
        assertEquals(application.getPackageName(), MkvUtil.getInstance().decodeString("pkName"));
        assertEquals("1.0.0", MkvUtil.getInstance().decodeString("versionName"));
        assertEquals("100", MkvUtil.getInstance().decodeString("versionCode"));

        // versionCode is passed as the number 200 but is stored as the string "200".
        module.init("demo-key", JSON.parseObject("{\"versionName\":\"2.0.0\",\"versionCode\":200}"), resolve, inject);
        pumpUntil(() -> resolved.size() == 2);
        assertEquals("2.0.0", MkvUtil.getInstance().decodeString("versionName"));
        assertEquals("200", MkvUtil.getInstance().decodeString("versionCode"));
        assertTrue(injected.isEmpty());
    }

    @Test
    public void initFailuresGoToInject() throws Exception {
        BetauperModule module = module();
        // An empty key fails at once, with no pump and no request, so the failure is already in
        // injected on the next line.
        module.init("", JSON.parseObject("{}"), resolve, inject);
        assertEquals("1000", ((JSONObject) injected.get(0)).getString("code"));
        assertTrue(requests.isEmpty());

        // The server accepts the key but returns another package name, so init fails and isDone
        // stays false.
        answers.put("/basic/init", ok(initData("com.example.other")));
        module.init("other-key", JSON.parseObject("{}"), resolve, inject);
        pumpUntil(() -> injected.size() == 2);
        assertEquals("应用数据不匹配，请检查应用包 key 是否正确！", injectedMsg());
        assertFalse(MkvUtil.getInstance().decodeBoolean("isDone"));

        // Without debug a refused key gets no callback; with it, the server's message.
        answers.put("/basic/init", fail(404, "no such key"));
        module.init("bad-key", JSON.parseObject("{}"), resolve, inject);
        // Waits for the second request and a further 200 ms to show that the 404 produced no
        // callback at all.
        pumpUntil(() -> requests.size() == 2);
        pump(200);
        assertEquals(2, injected.size());
        module.init("bad-key", JSON.parseObject("{\"debug\":true}"), resolve, inject);
        pumpUntil(() -> injected.size() == 3);
        assertEquals("[HttpResponseFail]no such key", injectedMsg());

        // A 401 whose body is JSON uses the body's message with the Betauper prefix, unlike the
        // 404 from fail(), which carries the HttpResponseFail prefix.
        answers.put("/basic/init", new MockResponse().setResponseCode(401).setBody("{\"code\":401,\"message\":\"key expired\"}"));
        module.init("old-key", JSON.parseObject("{\"debug\":true}"), resolve, inject);
        pumpUntil(() -> injected.size() == 4);
        assertEquals("[Betauper] init fail:key expired", injectedMsg());

        // A refused connection reaches inject even without debug, unlike the 404 above.
        server.shutdown();
        module.init("demo-key", JSON.parseObject("{}"), resolve, inject);
        pumpUntil(() -> injected.size() == 5);
        assertTrue(injectedMsg(), injectedMsg().startsWith("[Betauper] init fail:Failed to connect to"));
        assertTrue(resolved.isEmpty());
    }

    @Test
    public void initUtilConfirmsOnSuccessOnly() throws Exception {
        // InitUtil takes the same route without callbacks: a refused key leaves isDone unset, and
        // only a successful answer sets it.
        answers.put("/basic/init", fail(404, "no such key"));
        InitUtil.getInstance().init(application, "bad-token");
        pumpUntil(() -> requests.size() == 1);
        pump(200);
        assertFalse(MkvUtil.getInstance().decodeBoolean("isDone"));

        answers.put("/basic/init", ok(initData(application.getPackageName())));
        InitUtil.getInstance().init(application, "token");
        pumpUntil(() -> MkvUtil.getInstance().decodeBoolean("isDone"));
        // The second request, because the first one went to the refused token.
        assertEquals("/basic/init?key=token", requests.get(1).getPath());
    }

    @Test
    public void checkUpdateShowsTheDialogOrWaitsADay() throws Exception {
        BetauperModule module = module();
        // The check URL is built from the stored key, package name and version, in the order key,
        // packageName, versionName, versionNo.
        confirmInit(module, "{}");
        answers.put("/basic/checkUpdate", ok(updateData("fragment_update_official", true, "", "")));
        check(module, false);
        assertEquals(1, resolved.size());
        assertNotNull(dialog());
        // The version label joins the offered version name and code, for example 1.1.0 and 110
        // giving V1.1.0.110.
        assertEquals("V1.1.0.110", ((TextView) dialog().requireView().findViewById(R.id.tv_version)).getText().toString());
        assertEquals("/basic/checkUpdate?key=demo-key&packageName=" + application.getPackageName() + "&versionName=1.0.0&versionNo=100",
                requests("/basic/checkUpdate").get(0).getPath());
        dialog().dismissDialog();

        answers.put("/basic/checkUpdate", ok(updateData("fragment_update_official", false, "", "")));
        // No update: a toast appears and the next plain check waits about a day. Hours are signed
        // (isAbs false), and whole hours may come out as 23 or 24 depending on how the elapsed
        // time rounds.
        check(module, false);
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
        long hours = DateUtil.between(new Date(), DateUtil.parse(MkvUtil.getInstance().decodeString("nextFragmentTime")),
                cn.hutool.core.date.DateUnit.HOUR, false);
        assertTrue(hours == 23 || hours == 24);

        // Within the day a plain check shows nothing; a forced one, or a forced upgrade, does.
        check(module, false);
        assertEquals(1, ShadowToast.shownToastCount());
        check(module, true);
        assertEquals(2, ShadowToast.shownToastCount());
        answers.put("/basic/checkUpdate", ok(updateData("fragment_update_official", true, "", ",\"forceUpgrade\":true")));
        check(module, false);
        // Only checks that return an update resolve, so the toasts above left resolved at 1.
        assertEquals(2, resolved.size());
        assertNotNull(dialog());

        // Once the day has passed, a plain check shows again.
        dialog().dismissDialog();
        answers.put("/basic/checkUpdate", ok(updateData("fragment_update_official", false, "", "")));
        // Moves the waiting time two hours into the past, so the next plain check behaves as if
        // the day had passed.
        MkvUtil.getInstance().encode("nextFragmentTime", DateUtil.offsetHour(new Date(), -2).toString());
        int toasts = ShadowToast.shownToastCount();
        check(module, false);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksBeforeAConfirmedInitDoNothing() throws Exception {
        // Neither a check before any init nor checks after an init that failed on a package
        // mismatch send a request or resolve anything.
        BetauperModule module = module();
        // A new process, where init has not run yet.
        BetauperModule.initOptions = null;
        module.checkUpdate(resolve, inject);
        answers.put("/basic/init", ok(initData("com.example.other")));
        module.init("other-key", JSON.parseObject("{}"), resolve, inject);
        // Waits until the mismatch has failed, so the checks below run after a finished but
        // unconfirmed init.
        pumpUntil(() -> !injected.isEmpty());
        NoDoubleClickUtil.mId = -1;
        module.checkUpdate(resolve, inject);
        NoDoubleClickUtil.mId = -1;
        module.checkUpdateForce(resolve, inject);
        // Gives any request time to reach the server before asserting that none came.
        pump(300);
        assertTrue(requests("/basic/checkUpdate").isEmpty());
        assertTrue(resolved.isEmpty());
    }

    @Test
    public void forUpdateShowsTheDialogFromOptionsAlone() throws Exception {
        // All the dialog needs comes from the options: no init, no check and no request, because
        // downloadUrl is only fetched when a download starts.
        module().forUpdate(JSON.parseObject("{\"name\":\"Demo\",\"layout\":\"fragment_update_sample\",\"version\":\"9.9.9\","
                + "\"versionCode\":\"999\",\"updateDesc\":\"从 JS 来\",\"downloadUrl\":\"" + server.url("/files/demo.apk") + "\"}"), resolve, inject);
        pumpUntil(() -> dialog() != null && dialog().getView() != null);
        assertEquals("V9.9.9.999", ((TextView) dialog().requireView().findViewById(R.id.tv_version)).getText().toString());
        assertEquals("从 JS 来", ((TextView) dialog().requireView().findViewById(R.id.tv_desc)).getText().toString());
        // Later checks send the app's own version, not the one offered.
        assertEquals("1.0.0", MkvUtil.getInstance().decodeString("versionName"));
        assertEquals("100", MkvUtil.getInstance().decodeString("versionCode"));
        assertTrue(requests.isEmpty());
    }
}
