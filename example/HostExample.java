/*
 * Drives the plug-in as its host would, inside a Robolectric test. It reads package.json for the
 * hook and module classes, writes a minimal app manifest, runs the hook, registers the
 * downloader's service and the launcher, then plays the "calls" script. runCalls parses each step
 * and does one of three things: it moves the activity lifecycle, simulates user input on the
 * current dialog, or invokes a JS method through callJs. After each step, pump advances the main
 * looper and report prints what appeared. The fields activity, controller, shownDialog and shownOk
 * are shared by these methods and are reset whenever launch runs.
 */
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cn.dorlatec.betauper.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.services.FileDownloadService;

import io.dcloud.PandoraEntry;
import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, and no more, under Robolectric: the uni-app runtime loads the plug-in named in
 * package.json, starts its hook, opens its two activities and calls the module's JS methods given in
 * the "calls" property, separated by ";". Between calls the user's part: "tap ok", "tap cancel",
 * "back", "grant" (the storage permissions), "pause", "resume", "stop", "destroy" (the main
 * activity), "launch" (open the app again) and "wait <seconds>". It prints each callback's data,
 * each toast, each started activity and the dialog shown. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Every toast already printed. getShownToasts returns the whole history on each call, so
     * report checks against this list to print each toast only once.
     */
    private final List<Toast> printedToasts = new ArrayList<>();
    /**
     * The dialog fragment found visible at the last report, or null; "tap" and "back" act on it
     * and are not handled as dialog input while it is null.
     */
    private DialogFragment shownDialog;
    /**
     * The ok button's text at the last report, so a changed label is printed once even while the
     * same dialog stays open.
     */
    private String shownOk;
    /**
     * The current main activity and its controller, both replaced by launch; the lifecycle steps
     * invoke controller methods by name.
     */
    private PandoraEntryActivity activity;
    private ActivityController<PandoraEntryActivity> controller;

    @Test
    public void run() throws Exception {
        // Only the "_dp_nativeplugin.android" object is used: hooksClass names the hook and the
        // first entry of "plugins" names the module class.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        // The system property appid overrides the default id, which is written to both runtime
        // fields before the hook runs and is also used for the www folder.
        String appid = System.getProperty("appid", "__UNI__BETAUPER");
        BaseInfo.sDefaultBootApp = appid;
        BaseInfo.sCurrentAppOriginalAppid = appid;

        Application application = RuntimeEnvironment.getApplication();
        // The app folder is files/apps/<appid>/www; mkdirs creates any missing parents, and the
        // files below are overwritten on every run.
        File www = new File(application.getFilesDir(), "apps/" + appid + "/www");
        www.mkdirs();
        // With no properties set, this writes
        // {"id":"__UNI__BETAUPER","version":{"name":"1.0.0","code":100}}; the property values are
        // pasted in as they are, so versionCode must be a bare number.
        Files.write(new File(www, "manifest.json").toPath(), ("{\"id\":\"" + appid + "\",\"version\":{\"name\":\""
                + System.getProperty("versionName", "1.0.0") + "\",\"code\":" + System.getProperty("versionCode", "100") + "}}")
                .getBytes(StandardCharsets.UTF_8));
        // An empty page is enough for index.html to exist.
        Files.write(new File(www, "index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));

        // Frames come as the clock moves, as on a device, not all at once.
        ShadowChoreographer.setPaused(true);
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).newInstance()).onCreate(application);
        // Registered before any call, so a bind by the downloader finds a service ready.
        startDownloadService(application);
        // The runtime's manifest makes its entry activity the launcher, which a .wgt install restarts.
        ComponentName launcher = new ComponentName(application, PandoraEntry.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // addActivityIfNotPresent leaves an existing registration alone; the filter then lets
        // MAIN/LAUNCHER intents resolve to the entry activity.
        Shadows.shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        Shadows.shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // The restart ends the app's process; here it is printed and the example goes on.
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, which also lets the finally block remove this manager;
            // only exit is intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                System.out.println("exit " + status + ": the app restarts");
                // Throwing keeps System.exit from ending the JVM; the exception unwinds the code
                // that called exit instead.
                throw new SecurityException("restart");
            }
        });
        try {
            // Only the first plugin entry in package.json is driven.
            runCalls(application, android.getJSONArray("plugins").getJSONObject(0).getString("class"));
        } finally {
            // Removed even when a step throws, so code run later in the same JVM can exit
            // normally.
            System.setSecurityManager(null);
        }
    }

    private void runCalls(Application application, String moduleClass) throws Exception {
        // The module needs a live activity for its UniSDKInstance, so launch comes first.
        launch();
        UniModule module = (UniModule) Class.forName(moduleClass).newInstance();
        // Both instance fields get the same UniSDKInstance bound to the current activity; launch
        // replaces the activity, so the "launch" step rebinds them.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);

        // An unset property gives one empty step, which is skipped. For example, "check; wait 2;
        // tap ok" calls check, pumps 2000 ms, then clicks ok.
        for (String call : System.getProperty("calls", "").split(";")) {
            // Splits into the command and everything after its first run of whitespace, so JSON
            // arguments keep their inner spaces.
            String[] words = call.trim().split("\\s+", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + call.trim());
            String rest = words.length > 1 ? words[1] : "";
            // "wait 2.5" pumps round(2500) = 2500 ms and skips the fixed 1500 ms pump at the end
            // of the loop.
            if (words[0].equals("wait")) {
                pump(Math.round(Double.parseDouble(rest) * 1000));
                continue;
            } else if (words[0].equals("launch")) {
                launch();
                module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
            } else if (words[0].matches("pause|resume|stop|destroy")) {
                // These words match no-argument methods of ActivityController, which are invoked
                // reflectively on the main activity's controller.
                ActivityController.class.getMethod(words[0]).invoke(controller);
            } else if (words[0].equals("grant")) {
                Shadows.shadowOf(application).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
            } else if (words[0].equals("tap") && shownDialog != null) {
                shownDialog.requireView().findViewById(rest.equals("ok") ? R.id.tv_ok : R.id.tv_cancel).performClick();
            } else if (words[0].equals("back") && shownDialog != null) {
                // A down event followed by an up event, as a hardware key press sends them; a
                // Dialog reacts to back on the up event that follows a down.
                shownDialog.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shownDialog.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                callJs(module, words[0], rest);
            }
            // Every step except wait gets 1.5 s of main-thread time, so its effects are reported
            // before the next step starts.
            pump(1500);
        }
    }

    /** The runtime's launch: its entry activity, then its main one. */
    private void launch() {
        // The entry activity is set up and paused before the main one is created, then stopped and
        // destroyed, in the order a real hand-over runs these callbacks.
        ActivityController<PandoraEntry> entry = Robolectric.buildActivity(PandoraEntry.class).setup().pause();
        controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        entry.stop().destroy();
        activity = controller.get();
        // A new activity has its own fragment manager, so the previous dialog is forgotten.
        shownDialog = null;
    }

    /**
     * Calls a @UniJSMethod: String parameters take a word each ("" for an empty one), an Object one
     * the rest as JSON.
     */
    private void callJs(UniModule module, String name, String rest) throws Exception {
        // getMethods includes inherited public methods; the first one with this name and the
        // annotation is called, and no other overload is tried.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // Callback parameters are labelled in order: the first prints as "resolve", the second
            // as "inject".
            String[] names = {"resolve", "inject"};
            int callbacks = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == String.class) {
                    // Each String parameter takes one word from rest. For example, rest "abc \"\"
                    // {\"a\":1}" gives "abc", then "", and leaves {"a":1} for an Object parameter.
                    String[] split = rest.trim().split("\\s+", 2);
                    args[i] = split[0].equals("\"\"") ? "" : split[0];
                    rest = split.length > 1 ? split[1] : "";
                } else if (types[i] == UniJSCallback.class) {
                    final String callback = names[callbacks++];
                    // The callback prints its data serialized by fastjson, under the label fixed
                    // when the argument was built.
                    args[i] = (UniJSCallback) data -> System.out.println(callback + ": " + JSON.toJSONString(data));
                } else {
                    // Any other parameter type receives all the remaining text, parsed as a
                    // JSONObject.
                    args[i] = JSON.parseObject(rest);
                }
            }
            method.invoke(module, args);
            return;
        }
        // Reached only when no annotated public method has this name.
        System.out.println("no JS method " + name);
    }

    /** Android's part: free storage, and the downloader's service started when the downloader binds to it. */
    private void startDownloadService(Application application) {
        // Reports 1 << 20 = 1,048,576 blocks as total, free and available on "/", so storage
        // checks see free space.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        Class<FileDownloadService.SeparateProcessService> service = FileDownloadService.SeparateProcessService.class;
        Intent intent = new Intent(application, service);
        // The service is created here and its binder registered, so a bindService for that
        // component connects to this instance in the same process.
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, service),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /** Runs the main thread for that long, printing what the app shows. */
    private void pump(long millis) throws InterruptedException {
        // Runs in 20 ms slices, and report runs after each slice. idleFor moves the looper clock,
        // while the sleep gives background threads real time; 1500 ms makes 75 slices.
        for (long waited = 0; waited < millis; waited += 20) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            report();
        }
    }

    private void report() {
        Application application = activity.getApplication();
        for (Toast toast : Shadows.shadowOf(application).getShownToasts()) {
            if (!printedToasts.contains(toast)) {
                printedToasts.add(toast);
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            }
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so every start is printed once
        // and the loop ends at null.
        while ((started = Shadows.shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("start activity: " + started.getAction() + " " + started.getData() + " " + started.getType()
                    + (started.getComponent() != null ? " " + started.getComponent().getClassName() : ""));
        }
        DialogFragment dialog = null;
        // The last DialogFragment that has both a view and a dialog wins; a dismissed one lacks
        // them and is no longer counted.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null && ((DialogFragment) fragment).getDialog() != null) {
                dialog = (DialogFragment) fragment;
            }
        }
        // Printed on the first report after a dialog that was shown has gone.
        if (dialog == null && shownDialog != null) {
            System.out.println("dialog closed");
        }
        // A dialog is described only when it differs from the one last reported. The line gives
        // its layout name, the version text (or "icon" when there is no tv_version), the
        // description, cancel visibility and cancelability.
        if (dialog != null && dialog != shownDialog) {
            View view = dialog.requireView();
            TextView version = view.findViewById(R.id.tv_version);
            // getLayoutRes is called by reflection because the fragment is typed only as
            // DialogFragment here.
            System.out.println("dialog: " + view.getResources().getResourceEntryName(
                    ReflectionHelpers.<Integer>callInstanceMethod(dialog, "getLayoutRes"))
                    + " | " + (version != null ? version.getText() : "icon")
                    + " | " + ((TextView) view.findViewById(R.id.tv_desc)).getText()
                    + " | cancel " + (view.findViewById(R.id.tv_cancel).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + " | cancelable " + dialog.isCancelable());
        }
        shownDialog = dialog;
        // The ok label is tracked apart from the dialog, so a label that changes while the dialog
        // stays open is still printed.
        String ok = dialog != null ? ((TextView) dialog.requireView().findViewById(R.id.tv_ok)).getText().toString() : null;
        if (ok != null && !ok.equals(shownOk)) {
            System.out.println("dialog ok: " + ok);
        }
        shownOk = ok;
    }
}
