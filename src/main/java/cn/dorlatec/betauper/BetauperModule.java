/*
 * Exposes update-center functions to uni-app JavaScript. init registers an app key, checkUpdate
 * and checkUpdateForce ask the server whether a newer version exists, and forUpdate shows the
 * upgrade dialog from data passed in directly. State passes between calls through the MkvUtil
 * key-value store rather than through fields. init writes the key, package name, version and
 * options, and sets "isDone" only after the server confirms the package name, so checks run only
 * after a successful init in the same process. Results reach JS through the resolve and inject
 * callbacks as a code/msg object, while several outcomes surface only as logs or toasts.
 */
package cn.dorlatec.betauper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.dorlatec.betauper.bean.ErrorResponse;
import cn.dorlatec.betauper.bean.ForUpdateOptions;
import cn.dorlatec.betauper.bean.HttpResponse;
import cn.dorlatec.betauper.bean.InitOptions;
import cn.dorlatec.betauper.bean.InitResponse;
import cn.dorlatec.betauper.bean.UpdateResponse;
import cn.dorlatec.betauper.bean.UpgradeData;
import cn.dorlatec.betauper.net.INetworkService;
import cn.dorlatec.betauper.ui.UpgradeFragment;
import cn.dorlatec.betauper.utils.JsonUtil;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.NoDoubleClickUtil;
import cn.dorlatec.betauper.utils.UpdateUtils;
import cn.dorlatec.network.NetworkManager;
import cn.dorlatec.network.exception.ExceptionHandle;
import cn.dorlatec.network.observer.HttpObserver;

import io.dcloud.common.util.JSONUtil;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BetauperModule extends UniModule {

    public final String TAG = BetauperModule.class.getSimpleName();

    /**
     * A random number from 0 to 9999, fixed for each module instance and passed to
     * NoDoubleClickUtil in priCheckUpdate so that rapid repeat checks from the same instance can
     * be dropped.
     */
    public final int BID = (int) (Math.random() * 10000);

    /**
     * The Activity context is taken from the SDK instance on each init or check call; the network
     * callbacks use it for toasts and to show the dialog.
     */
    private Context mContext;

    /**
     * Static and set by init; a check in a process where init has not run reads the stored
     * options, or none.
     */
    public static InitOptions initOptions;

    @Override
    public void onActivityResume() {
        UniLogUtils.e(TAG, "[Betauper] onActivityResume");
    }

    @Override
    public void onActivityPause() {
        UniLogUtils.e(TAG, "[Betauper] onActivityPause");
    }

    /**
     * Runs off the UI thread. An empty key fails at once through inject, before anything is
     * stored.
     */
    @UniJSMethod(uiThread = false)
    public void init(String key, Object options, UniJSCallback resolve, UniJSCallback inject) throws Exception {
        if (TextUtils.isEmpty(key) || key == null) {
            trackingFail(inject, "[Betauper] 密钥缺失，请填写您在升级中心上对应的密钥！");
            return;
        }

        // isDone is reset to false before anything else, so a failed, rejected or still-pending
        // init leaves priCheckUpdate returning early.
        MkvUtil mkvUtil = MkvUtil.getInstance();
        mkvUtil.encode("key", key);
        mkvUtil.encode("options", JsonUtil.toJSONString(options));
        mkvUtil.encode("isDone", false);

        // The options are serialised, stored and read back, so initOptions matches what a later
        // check rebuilds from "options" when init has not run.
        initOptions = JsonUtil.jsonToObject(mkvUtil.decodeString("options"), InitOptions.class);
        Log.d(TAG, "[Betauper] initOptions >>>>> versionName:" + initOptions.getVersionName());
        Log.d(TAG, "[Betauper] initOptions >>>>> versionCode:" + initOptions.getVersionCode());

        // Only an Activity context is accepted, because the dialog is later shown by casting this
        // context to FragmentActivity.
        if (!(mUniSDKInstance.getContext() instanceof Activity)){
            trackingFail(inject, "[Betauper] fail: 暂不支持该系统！");
            return;
        }
        mContext = mWXSDKInstance.getContext();
        String pkName = mContext.getPackageName();

        try {
            // The packaged version comes from the config's "version" entry, which is itself a JSON
            // string holding name and code; code is read as an int and turned into a string, so
            // 101 becomes "101".
            JSONObject packageInfo = UpdateUtils.getConfigData(mContext, false);
            String versionName = JSONUtil.createJSONObject(packageInfo.getString("version")).getString("name");
            String versionCode = JSONUtil.createJSONObject(packageInfo.getString("version")).getInt("code") + "";

            Log.d(TAG, "[Betauper] Init >>>>> versionName:" + versionName);
            Log.d(TAG, "[Betauper] Init >>>>> versionCode:" + versionCode);
            if (initOptions.debug) {
                Log.d(TAG, "[Betauper] PackageManager >>>>> pkName:" + pkName);
                Log.d(TAG, "[Betauper] PackageManager >>>>> versionName:" + versionName);
                Log.d(TAG, "[Betauper] PackageManager >>>>> versionCode:" + versionCode);
            }

            mkvUtil.encode("key", key);
            mkvUtil.encode("pkName", pkName);
            // Versions given in the init options take precedence over the packaged ones, and these
            // stored values are what checkUpdate sends to the server.
            mkvUtil.encode("versionName", ObjectUtil.isNotNull(initOptions.versionName) ? initOptions.getVersionName() : versionName);
            mkvUtil.encode("versionCode", ObjectUtil.isNotNull(initOptions.versionCode) ? initOptions.getVersionCode() : versionCode);

            INetworkService networkService = NetworkManager.createService(INetworkService.class);
            networkService.init(key).compose(NetworkManager.applySchedulers(new HttpObserver<HttpResponse<InitResponse>>(){
                        @Override
                        public void onSuccess(HttpResponse<InitResponse> response) {
                            if (response.isSuccess()) {
                                InitResponse initResponse = response.getData();
                                if (initOptions.debug) {
                                    Log.i(TAG, "[Betauper] NetworkManager init success >>>>>>>>>>>> " + initResponse.toString());
                                }
                                // The package name the server holds for this key must equal the
                                // running app's package name; only then is isDone set and resolve
                                // called.
                                if (pkName.equals(initResponse.getPackageName())) {
                                    mkvUtil.encode("isDone", true);
                                    trackingOk(resolve);
                                } else {
                                    trackingFail(inject, "应用数据不匹配，请检查应用包 key 是否正确！");
                                }
                            } else {
                                // A non-success response reaches inject only in debug mode;
                                // otherwise neither callback is invoked.
                                if (initOptions.debug) {
                                    Log.e(TAG, "[Betauper] NetworkManager init Fail >>>>>>>>>>>> [" + response.getCode() + "]" + response.getMessage());
                                    trackingFail(inject, "[HttpResponseFail]" + response.getMessage());
                                }
                            }
                        }
                        @Override
                        public void onFailure(Throwable e) {
                            Log.e(TAG, "[Betauper] NetworkManager init fail: " + e.getMessage());
                            e.printStackTrace();
                            //访问获得对应的Response
                            if (e instanceof ExceptionHandle.ResponseThrowable) {
                                ErrorResponse errorResponse = ((ExceptionHandle.ResponseThrowable) e).getResponse();
                                if (errorResponse != null){
                                    if (initOptions.debug) {
                                        Toast.makeText(mContext, "[Betauper] NetworkManager init fail:" + errorResponse.getMessage(), Toast.LENGTH_SHORT).show();
                                        trackingFail(inject, "[Betauper] init fail:" + errorResponse.getMessage());
                                    }
                                }else{
                                    Log.e(TAG, "[Betauper] NetworkManager init fail: " + e.getMessage());
                                    trackingFail(inject, "[Betauper] init fail:" + e.getMessage());
                                }
                            }
                        }
            }));
        } catch (JSONException e) {
            // A config that cannot be parsed leaves isDone false, so later checks stay disabled
            // until init succeeds.
            Log.e(TAG, "[Betauper] NetworkManager init fail: " + e.getMessage());
            e.printStackTrace();
            if (initOptions.debug){
                Toast.makeText(mContext, "[Betauper] NetworkManager init fail:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                trackingFail(inject, "[Betauper] init fail:" + e.getMessage());
            }
        }
    }



    /**
     * Same as checkUpdate but bypasses the 24-hour wait, so a response without an upgrade still
     * produces the up-to-date toast.
     */
    @UniJSMethod(uiThread = false)
    public void checkUpdateForce(UniJSCallback resolve, UniJSCallback inject) {
            priCheckUpdate(resolve, inject, true);
    }

    /**
     * Shows anything only when the 24-hour wait has run out, debug is on, or the server marks the
     * upgrade as forced; otherwise a successful response causes nothing visible.
     */
    @UniJSMethod(uiThread = false)
    public void checkUpdate(UniJSCallback resolve, UniJSCallback inject) {
        priCheckUpdate(resolve, inject, false);
    }

    private void priCheckUpdate(UniJSCallback resolve, UniJSCallback inject, boolean forceCheck) {
        // The call is dropped when NoDoubleClickUtil rejects another check for this instance's BID
        // so soon after the last one.
        if (!NoDoubleClickUtil.checkDoubleClick(BID)) return;

        Log.d(TAG, "[Betauper] init forceCheck >>>>>" + forceCheck);

        MkvUtil mkvUtil = MkvUtil.getInstance();

        String key = mkvUtil.decodeString("key");
        String pkName = mkvUtil.decodeString("pkName");
        String versionName = mkvUtil.decodeString("versionName");
        String versionCode = mkvUtil.decodeString("versionCode");
        // When init has not run in this process, the options are rebuilt from storage, falling
        // back to a default InitOptions, so initOptions.debug below is never read from null.
        if (initOptions == null) initOptions = ObjectUtil.defaultIfNull(JsonUtil.jsonToObject(mkvUtil.decodeString("options"), InitOptions.class), new InitOptions());
        Log.d(TAG, "[Betauper] initOptions >>>>> debug:" + initOptions.debug);

        boolean isDone = mkvUtil.decodeBoolean("isDone");
        Log.d(TAG, "[Betauper] init isDone >>>>>" + isDone);
        // isDone is set only by a successful init in this process, since the app proxy clears it
        // at startup.
        if (isDone == false) return;

        String nextFragmentTime = mkvUtil.decodeString("nextFragmentTime");
        Log.d(TAG, "[Betauper] init nextFragmentTime >>>>>" + ("".equals(nextFragmentTime) ? DateUtil.now() : nextFragmentTime));
        // Signed hours left until the stored time: an empty one is replaced with now, giving 0, so
        // the first check is never delayed. A time stored 24 hours ahead gives 24, which suppresses
        // the dialog; once it has passed, the hours are negative and the dialog shows again.
        final long betweenHour = DateUtil.between(new Date(), DateUtil.parse("".equals(nextFragmentTime) ? DateUtil.now() : nextFragmentTime), DateUnit.HOUR, false);
        Log.d(TAG, "[Betauper] init betweenHour >>>>>" + betweenHour);

        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            trackingFail(inject, "[Betauper] fail: 暂不支持该系统！");
            return;
        }
        mContext = mWXSDKInstance.getContext();

        INetworkService networkService = NetworkManager.createService(INetworkService.class);
        networkService.checkUpdate(key, pkName, versionName, versionCode).compose(NetworkManager.applySchedulers(new HttpObserver<HttpResponse<UpdateResponse>>() {
            @Override
            public void onSuccess(HttpResponse<UpdateResponse> response) {
                if (response.isSuccess()) {
                    UpdateResponse updateResponse = response.getData();
                    if (initOptions.debug) {
                        Log.i(TAG, "[Betauper] updateResponse Json >>>>>>>>>>>> " + updateResponse.toString());
                    }
                    // Any one of these lets the dialog or toast appear: debug mode, a forced
                    // check, a server-forced upgrade, or betweenHour at or below 0. With
                    // nextFragmentTime 10 hours ahead and none of the flags set, nothing is shown.
                    if (initOptions.debug || forceCheck || updateResponse.getUpgradeData().getForceUpgrade() || betweenHour <= 0){
                        // resolve is called only when an upgrade exists. The wait time is not
                        // pushed in that case, so the dialog can appear again on the next check.
                        if (updateResponse.getUpgradeData().getHasUpgrade()) {
                            trackingOk(resolve);
                            UpgradeFragment.showFragment((FragmentActivity) mContext, updateResponse);
                        } else {
                            // Only the no-upgrade path starts the 24-hour wait, storing the time
                            // as the Date's toString text that is parsed back when read.
                            Date date = DateUtil.offsetHour(new Date(), 24);
                            Log.d(TAG, "[Betauper] nextFragmentTime: " + date.toString());
                            mkvUtil.encode("nextFragmentTime", date.toString());
                            Toast.makeText(mContext, "当前已是最新版本！", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Server-side failures, like the network failures below, reach the user only
                    // as a toast; neither JS callback is invoked.
                    if (initOptions.debug) {
                        Log.d(TAG, "[Betauper] Response Fail >>>>>>>>>>>> [" + response.getCode() + "]" + response.getMessage());
                    }
                    Toast.makeText(mContext, "[Betauper] checkUpdate fail: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, "[Betauper] NetworkManager checkUpdate fail: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(mContext, "访问失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Shows the upgrade dialog from JS-supplied data without any network call or prior init. It
     * stores the app's own versionName and versionCode, which later checkUpdate requests send.
     */
    @UniJSMethod(uiThread = false)
    public void forUpdate(Object options, UniJSCallback resolve, UniJSCallback inject) {
        // options is dereferenced for logging before any other step, so a null argument throws
        // here.
        Log.e(TAG, "[Betauper] forUpdate options: " + options.toString());
        if (mUniSDKInstance.getContext() instanceof Activity) {
            mContext = mWXSDKInstance.getContext();
        } else {
            trackingFail(inject, "[Betauper] forUpdate fail: 暂不支持该系统！");
            return;
        }
        String pkName = mContext.getPackageName();
        try {
            // Unlike init, this stores the packaged version unconditionally, replacing any version
            // that was set through the init options.
            JSONObject packageInfo = UpdateUtils.getConfigData(mContext, false);
            String versionName = JSONUtil.createJSONObject(packageInfo.getString("version")).getString("name");
            String versionCode = JSONUtil.createJSONObject(packageInfo.getString("version")).getInt("code") + "";
            Log.d(TAG, "[Betauper] Init >>>>> versionName:" + versionName);
            Log.d(TAG, "[Betauper] Init >>>>> versionCode:" + versionCode);

            MkvUtil mkvUtil = MkvUtil.getInstance();
            ForUpdateOptions forUpdateOptions = JsonUtil.jsonToObject(JsonUtil.toJSONString(options), ForUpdateOptions.class);
            mkvUtil.encode("pkName", pkName);
            mkvUtil.encode("versionName", versionName);
            mkvUtil.encode("versionCode", versionCode);

            // The response is built locally in the same type the server returns for checkUpdate,
            // so UpgradeFragment displays both the same way.
            UpdateResponse updateResponse = new UpdateResponse();
            updateResponse.setName(forUpdateOptions.getName());
            updateResponse.setIcon(forUpdateOptions.getIcon());
            updateResponse.setPlatform(forUpdateOptions.getPlatform());
            updateResponse.setPackageName(pkName);

            updateResponse.setLayout(forUpdateOptions.getLayout());
            Log.d(TAG, "[Betauper] forUpdate.isNotNull()" + ObjectUtil.isNotNull(forUpdateOptions.getLayoutFrame()));
            // diyLayout is true exactly when a layoutFrame was supplied, and the frame is copied
            // only in that case.
            updateResponse.setDiyLayout(ObjectUtil.isNotNull(forUpdateOptions.getLayoutFrame()));
            if (ObjectUtil.isNotNull(forUpdateOptions.getLayoutFrame())) updateResponse.setLayoutFrame(forUpdateOptions.getLayoutFrame());

            UpgradeData upgradeData = new UpgradeData();
            upgradeData.setVersion(forUpdateOptions.getVersion());
            upgradeData.setVersionCode(forUpdateOptions.getVersionCode());

            // hasUpgrade is fixed to true so the dialog always appears, and type is set to 3.
            upgradeData.setType(3);
            upgradeData.setHasUpgrade(true);
            upgradeData.setFileSize(forUpdateOptions.getFileSize());
            upgradeData.setForceUpgrade(forUpdateOptions.isForceUpgrade());
            upgradeData.setUpdateDesc(forUpdateOptions.getUpdateDesc());
            upgradeData.setDownloadUrl(forUpdateOptions.getDownloadUrl());

            updateResponse.setUpgradeData(upgradeData);
            Log.e(TAG, updateResponse.toString());
            UpgradeFragment.showFragment((FragmentActivity) mContext, updateResponse);
        } catch (Exception e) {
            // Any failure, including JSON errors or options of the wrong shape, shows a toast and
            // is then rethrown unchecked to the caller.
            Toast.makeText(mContext, "参数配置错误", Toast.LENGTH_SHORT).show();
            throw new RuntimeException(e);
        }

    }

    /**
     * Success payload with code "0" as a string and a fixed message; a null callback is skipped.
     */
    private void trackingOk(UniJSCallback callback){
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("code", "0");
        data.put("msg", "ok!");
        if (callback != null) callback.invoke(data);
    }

    /**
     * Failure payload with code "1000" as a string and the given message; a null callback is
     * skipped.
     */
    private void trackingFail(UniJSCallback callback, String msg){
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("code", "1000");
        data.put("msg", msg);
        if (callback != null) callback.invoke(data);
    }

}
