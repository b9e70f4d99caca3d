/*
 * Robolectric tests of UpgradeFragment and UpdateUtils: the dialog layouts, cancel and back, the
 * APK download through FileDownloader with progress, pause, resume, error and install, and
 * installing wgt packages into the www folder. The overridden answer method serves the package
 * from apk like a file server that supports ranges, optionally throttled. The server thread reads
 * apk and throttle while tests change them, which is why both are volatile. startDownloadService
 * binds FileDownloader's service inside the test process before each test, and stopDownloadService
 * pauses and unbinds it afterwards so no download outlives its test. A step that waits a day
 * clears nextFragmentTime again so the next step starts clean.
 */
package cn.dorlatec.betauper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorlatec.betauper.bean.UpdateResponse;
import cn.dorlatec.betauper.ui.UpgradeFragment;
import cn.dorlatec.betauper.utils.JsonUtil;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.NoDoubleClickUtil;
import cn.dorlatec.betauper.utils.UpdateUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.download.CustomComponentHolder;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest extends HostTestBase {

    /**
     * Granted in the tests that need to download; without them, pressing OK only shows the
     * permission toast.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC";

    /** The package the upgrade center serves, as a file server does (ranges); null for none. */
    private volatile byte[] apk;
    /** Bytes sent per 100 ms; 0 for all at once. */
    private volatile int throttle;

    @Override
    protected MockResponse answer(RecordedRequest request) {
        // Read once, so a test changing apk during a request cannot mix two bodies; with null, the
        // base answer handles the request, which the error test uses to make a download fail.
        byte[] body = apk;
        if (!request.getPath().equals("/files/demo.apk") || body == null) {
            return super.answer(request);
        }
        String range = request.getHeader("Range");
        int start = 0;
        int end = body.length - 1;
        if (range != null) {
            // The limit of -1 keeps the empty string after "-", so an open range stays open. For
            // example, with 4096 bytes, "bytes=1024-" gives start 1024 and end 4095, a 3072-byte
            // body, status 206 and Content-Range "bytes 1024-4095/4096".
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            end = bounds[1].isEmpty() ? end : Integer.parseInt(bounds[1]);
        }
        MockResponse response = new MockResponse().setBody(new Buffer().write(body, start, end - start + 1))
                .setHeader("Accept-Ranges", "bytes").setHeader("ETag", "\"demo\"");
        if (range != null) {
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        // For example, throttle 8192 on 64 KiB sends the file over about 800 ms, long enough to
        // see progress and to pause.
        return throttle > 0 ? response.throttleBody(throttle, 100, TimeUnit.MILLISECONDS) : response;
    }

    /** Android's part: free storage, and the downloader's service started when the downloader binds to it. */
    @Before
    public void startDownloadService() {
        // Enough free blocks for the downloader's storage check.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        Class<FileDownloadService.SeparateProcessService> service = FileDownloadService.SeparateProcessService.class;
        // Hands the service's binder to bindService, so the downloader connects to a service
        // created in this process.
        Intent intent = new Intent(application, service);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, service),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    @After
    public void stopDownloadService() {
        // Also clears the custom maker in the CustomComponentHolder singleton, which would
        // otherwise carry into the next test.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        CustomComponentHolder.getImpl().setInitCustomMaker(null);
    }

    private UpgradeFragment show(String json) throws InterruptedException {
        // Waits until the view is attached to a window, so the widths checked below are already
        // laid out.
        UpgradeFragment.showFragment(main != null ? main.get() : launch(), JsonUtil.jsonToObject(json, UpdateResponse.class));
        pumpUntil(() -> dialog() != null && dialog().getView() != null && dialog().requireView().isAttachedToWindow());
        return dialog();
    }

    private UpgradeFragment dialog() {
        return (UpgradeFragment) main.get().getSupportFragmentManager().findFragmentByTag("UpgradeFragment");
    }

    private String text(int id) {
        return ((TextView) dialog().requireView().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // Cleared before every tap, so taps in quick succession are all delivered.
        NoDoubleClickUtil.mId = -1;
        dialog().requireView().findViewById(id).performClick();
    }

    private void back() {
        // Sends a full key press, down and then up.
        dialog().requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertWaitsADay() {
        String next = MkvUtil.getInstance().decodeString("nextFragmentTime");
        long hours = cn.hutool.core.date.DateUtil.between(new java.util.Date(), cn.hutool.core.date.DateUtil.parse(next),
                cn.hutool.core.date.DateUnit.HOUR, false);
        assertTrue(next, hours == 23 || hours == 24);
        // Removed so that the next step starts without a waiting time.
        MkvUtil.getInstance().removeValueForKey("nextFragmentTime");
    }

    private File savePath(String suffix) {
        // The save path for the package named Demo: ".apk" is the finished APK, ".apk.temp" the
        // file being downloaded and ".wgt" a widget package.
        return new File(UpdateUtils.getUserPackageDownSavePath(application, "Demo", suffix));
    }

    @Test
    public void eachLayoutOpensByNameWithItsVersionAndDescription() throws Exception {
        String[] layouts = {"fragment_update_default", "fragment_update_official", "fragment_update_rouge", "fragment_update_deep", "fragment_update_sample"};
        for (String layout : layouts) {
            show(updateData(layout, true, "", ",\"updateDesc\":\"说明\""));
            // Each name opens its own layout resource, at least 280 dp wide, with the description
            // as wide as the dialog. Only the default layout has an icon and no version label.
            assertEquals(layout, application.getResources().getResourceEntryName(dialog().getLayoutRes()));
            assertEquals("说明", text(R.id.tv_desc));
            View root = dialog().requireView();
            assertTrue(layout, root.getWidth() >= 280 * application.getResources().getDisplayMetrics().density);
            assertEquals(layout, root.getWidth(), root.findViewById(R.id.tv_desc).getWidth());
            View version = dialog().requireView().findViewById(R.id.tv_version);
            View icon = dialog().requireView().findViewById(R.id.iv_icon);
            assertEquals(layout.equals("fragment_update_default"), version == null && icon != null);
            if (version != null) {
                assertEquals("V1.1.0.110", text(R.id.tv_version));
            }
            dialog().dismissDialog();
            pumpUntil(() -> dialog() == null);
        }

        // With no updateDesc, the description shows its default text; the custom top image is
        // fetched once from the given URL.
        answers.put("/top.png", new MockResponse().setBody(new Buffer().write(Base64.decode(PNG, Base64.DEFAULT))));
        show(updateData("fragment_update_rouge", true, ",\"diyLayout\":true,\"layoutFrame\":{\"topImage\":\"" + server.url("/top.png") + "\"}", ""));
        assertEquals("有新版本更新啦！", text(R.id.tv_desc));
        ImageView top = dialog().requireView().findViewById(R.id.iv_top);
        pumpUntil(() -> top.getDrawable() != null);
        assertEquals(1, requests("/top.png").size());
    }

    @Test
    public void cancelAndBackWaitADayAndAForcedUpgradeCannotBeLeft() throws Exception {
        File downloaded = savePath(".apk");
        // An existing APK at the save path makes the button offer to install; cancelling deletes
        // that file and waits a day.
        Files.write(downloaded.toPath(), new byte[]{1});
        show(updateData("fragment_update_official", true, "", ""));
        assertEquals("开始安装", text(R.id.tv_ok));
        tap(R.id.tv_cancel);
        pumpUntil(() -> dialog() == null);
        assertWaitsADay();
        assertFalse(downloaded.exists());

        show(updateData("fragment_update_official", true, "", ""));
        // An upgrade that is not forced can be cancelled, so back closes it in the same way.
        assertTrue(dialog().isCancelable());
        back();
        pumpUntil(() -> dialog() == null);
        assertWaitsADay();

        // Forced: no cancel, back ignored, and the download starts at once.
        shadowOf(application).grantPermissions(STORAGE);
        // 4096 bytes at 50 bytes per 100 ms take about 8 s, so the download is still running when
        // back is pressed.
        apk = new byte[4096];
        throttle = 50;
        show(updateData("fragment_update_deep", true, "", ",\"forceUpgrade\":true"));
        assertEquals(View.GONE, dialog().requireView().findViewById(R.id.tv_cancel).getVisibility());
        assertFalse(dialog().isCancelable());
        pumpUntil(() -> !requests("/files/demo.apk").isEmpty());
        back();
        pump(200);
        assertNotNull(dialog());
        // Back on a forced upgrade neither closes the dialog nor stores a waiting time.
        assertEquals("", MkvUtil.getInstance().decodeString("nextFragmentTime"));
        dialog().dismissDialog();
    }

    @Test
    public void okAsksForStorageThenDownloadsWithProgressPauseResumeErrorAndInstalls() throws Exception {
        apk = new byte[64 * 1024];
        throttle = 8 * 1024;
        show(updateData("fragment_update_official", true, "", ""));
        assertEquals("开始下载", text(R.id.tv_ok));
        // Without storage permission the tap shows a toast and sends no request.
        tap(R.id.tv_ok);
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/files/demo.apk").isEmpty());

        shadowOf(application).grantPermissions(STORAGE);
        tap(R.id.tv_ok);
        // The label shows whole percent from 1 to 99 while the 64 KiB arrive over about 800 ms;
        // one download report follows the start.
        pumpUntil(() -> text(R.id.tv_ok).matches("下载中……[1-9][0-9]?%"));
        pumpUntil(() -> reports("download").size() == 1);
        tap(R.id.tv_ok);
        pumpUntil(() -> text(R.id.tv_ok).equals("暂停下载"));
        // Unthrottled from here on, so after resuming the rest arrives at once.
        throttle = 0;
        tap(R.id.tv_ok);
        assertEquals("继续下载", ShadowToast.getTextOfLatestToast());

        // Finished: the APK goes to the installer through the FileProvider.
        Intent install = null;
        // Polls for up to 5 s, 500 steps of 10 ms, for the installer intent.
        for (int i = 0; i < 500 && install == null; i++) {
            pump(10);
            install = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes to the installer as a content URI under the package's ".provider"
        // authority, never as a file path.
        assertTrue(install.getData().toString().matches("content://" + application.getPackageName() + "\\.provider/betauper_\\w+/Demo\\.apk"));
        assertEquals(64 * 1024, savePath(".apk").length());
        assertEquals("开始安装", text(R.id.tv_ok));
        dialog().dismissDialog();
        pumpUntil(() -> dialog() == null);

        // A failed download asks to try again; back during a download stops it and clears the file.
        savePath(".apk").delete();
        // With apk null the download fails; restoring it and tapping again starts the download
        // anew.
        byte[] served = apk;
        apk = null;
        show(updateData("fragment_update_official", true, "", ""));
        tap(R.id.tv_ok);
        pumpUntil(() -> text(R.id.tv_ok).equals("错误，点击继续"));
        apk = served;
        throttle = 1024;
        tap(R.id.tv_ok);
        pumpUntil(() -> text(R.id.tv_ok).startsWith("下载中……") && savePath(".apk.temp").exists());
        back();
        pumpUntil(() -> dialog() == null);
        assertWaitsADay();
        pump(300);
        // Once back has stopped the download, the temporary file stops growing and no finished APK
        // appears.
        long stopped = savePath(".apk.temp").length();
        pump(500);
        assertEquals(stopped, savePath(".apk.temp").length());
        assertFalse(savePath(".apk").exists());
        assertEquals(3, reports("download").size());
    }

    @Test
    public void aWarnThatTheSameDownloadRunsLeavesItGoing() throws Exception {
        UpgradeFragment dialog = show(updateData("fragment_update_official", true, "", ""));
        // FileDownloader's warn for a url and path already downloading carries no error cause.
        BaseDownloadTask running = FileDownloader.getImpl().create(server.url("/files/demo.apk").toString()).setPath(savePath(".apk").getPath());
        ReflectionHelpers.callInstanceMethod(FileDownloadListener.class, dialog.getListener(), "warn",
                ReflectionHelpers.ClassParameter.from(BaseDownloadTask.class, running));
        assertEquals("下载中……", text(R.id.tv_ok));
    }

    private static void wgt(File file, String id, String name, int code) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"id\":\"" + id + "\",\"version\":{\"name\":\"" + name + "\",\"code\":" + code + "}}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("new " + code).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String wwwFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(www(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void wgtInstallChecksAppIdAndVersions() throws Exception {
        // The www manifest is kept, to check later that refused packages leave it unchanged.
        launch();
        MkvUtil.getInstance().encode("options", "{}");
        File temp = new File(application.getFilesDir(), "files/betauper/temp");
        File wgt = savePath(".wgt");
        String config = wwwFile("manifest.json");

        wgt(wgt, "__UNI__OTHER", "1.0.0", 101);
        // A package for another app id is still unpacked into temp.
        UpdateUtils.installWidget(application, wgt.getPath(), application.getPackageName());
        assertTrue(new File(temp, "index.html").exists());

        // An older version name, or no newer code, is refused.
        wgt(wgt, APP_ID, "0.9.0", 101);
        UpdateUtils.installWidget(application, wgt.getPath(), application.getPackageName());
        assertFalse(temp.exists());

        wgt(wgt, APP_ID, "1.0.0", 100);
        UpdateUtils.installWidget(application, wgt.getPath(), application.getPackageName());
        assertFalse(temp.exists());
        assertEquals(config, wwwFile("manifest.json"));
        assertFalse(new File(www(), "index.html").exists());

        wgt(wgt, APP_ID, "1.1.0", 101);
        UpdateUtils.installWidget(application, wgt.getPath(), application.getPackageName());
        assertEquals("new 101", wwwFile("index.html"));
    }

    @Test
    public void wgtInstallReplacesWwwThenDeletesThePackageOrRestores() throws Exception {
        // The same options setup as the previous test, needed before installing.
        MkvUtil.getInstance().encode("options", "{}");
        File wgt = savePath(".wgt");
        wgt(wgt, APP_ID, "1.0.0", 101);
        // Changing type from 3 to 1 makes the dialog treat the update as a widget; the .wgt
        // already at the save path lets the button go straight to install.
        show(updateData("fragment_update_rouge", true, "", "").replace("\"type\":3", "\"type\":1"));
        assertEquals("开始安装", text(R.id.tv_ok));
        // The install runs within the tap: www is replaced, the old files go to backup, and temp
        // is removed.
        tap(R.id.tv_ok);
        assertEquals("正在更新...", text(R.id.tv_ok));
        assertEquals("new 101", wwwFile("index.html"));
        File backup = new File(application.getFilesDir(), "files/betauper/backup");
        assertTrue(new File(backup, "manifest.json").exists());
        assertFalse(new File(application.getFilesDir(), "files/betauper/temp").exists());
        // The package still exists at 1.9 s and is gone by 2.1 s.
        pump(1900);
        assertTrue(wgt.exists());
        // After 2 s the package is deleted; the restart (Runtime.exit) needs the host's launcher.
        pump(200);
        assertFalse(wgt.exists());

        // The package gone before then: the backup comes back.
        wgt(wgt, APP_ID, "1.0.0", 102);
        UpdateUtils.installWidget(application, wgt.getPath(), application.getPackageName());
        assertEquals("new 102", wwwFile("index.html"));
        // Deleting the package before the 2 s step makes that step restore the backup, so the code
        // 101 version returns, the backup folder is removed and no activity is started.
        wgt.delete();
        pump(2100);
        assertEquals("new 101", wwwFile("index.html"));
        assertFalse(backup.exists());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
