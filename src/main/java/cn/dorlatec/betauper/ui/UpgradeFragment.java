/*
 * Shows an update dialog for a new version described by an UpdateResponse, downloads the package
 * and hands it to an installer. showFragment builds and shows the fragment, onCreateView picks the
 * layout from the response's layout name, and bindView wires the views, the back key and the save
 * path, starting the download at once for a forced upgrade. A single static status field, changed
 * only through changeDownloadStatus, decides what the OK button does in onClick. The shared
 * FileDownloadListener moves that status through loading, paused, error and finished, and installs
 * on completion. Every download start also sends an asynchronous download report to the status
 * endpoint.
 */
package cn.dorlatec.betauper.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.dorlatec.betauper.R;
import cn.dorlatec.betauper.bean.HttpResponse;
import cn.dorlatec.betauper.bean.InitOptions;
import cn.dorlatec.betauper.bean.LayoutFrame;
import cn.dorlatec.betauper.bean.UpdateResponse;
import cn.dorlatec.betauper.bean.UpgradeData;
import cn.dorlatec.betauper.net.INetworkService;
import cn.dorlatec.betauper.utils.JsonUtil;
import cn.dorlatec.betauper.utils.MkvUtil;
import cn.dorlatec.betauper.utils.NoDoubleClickUtil;
import cn.dorlatec.betauper.utils.UpdateUtils;
import cn.dorlatec.network.NetworkManager;
import cn.dorlatec.network.observer.HttpObserver;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class UpgradeFragment extends BaseDialogFragment implements View.OnClickListener {
    static String TAG = "UpgradeFragment";
    /**
     * Starts as the official layout but is overwritten in onCreateView before the base class is
     * called, so getLayoutRes reports the layout chosen from the response.
     */
    private int fragmentLayout = R.layout.fragment_update_official;
    private FragmentActivity mActivity;
    private Context mContext;

    /**
     * These three are fixed in the constructor; later code calls upgradeData without null checks,
     * so the response must carry upgrade data.
     */
    private final UpdateResponse updateResponse;
    private final LayoutFrame layoutFrame;
    private final UpgradeData upgradeData;
    private ProgressBar mProgress;

    private TextView mTvOk;
    private TextView mTvCancel;
    /**
     * Filled by createFilePath during bindView; onClick and the download listener both read it, so
     * neither may run before bindView.
     */
    private String savePackagePath;

    /**
     * Static and shared, so every new instance overwrites it; if reading or parsing the saved
     * "options" throws, the previous value is kept because the assignment is skipped.
     */
    public static InitOptions initOptions;

    public UpgradeFragment(UpdateResponse updateResponse) {
        this.updateResponse = updateResponse;
        layoutFrame = updateResponse.getLayoutFrame();
        upgradeData = updateResponse.getUpgradeData();
        MkvUtil mkvUtil = MkvUtil.getInstance();
        try {
            //加载sp文件里面options
            String options = mkvUtil.decodeString("options");
            initOptions = JsonUtil.jsonToObject(options, InitOptions.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FileDownloader.setup is run on every call, after show() has been requested for the new
     * fragment.
     */
    public static void showFragment(FragmentActivity activity, UpdateResponse updateResponse) {
        UpgradeFragment fragment = new UpgradeFragment(updateResponse);
        fragment.show(activity.getSupportFragmentManager());
        FileDownloader.setup(activity);//下载器初始化.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[Betauper] getLayoutRes() >>>>>>> " + getLayoutRes());
        int layoutRes = R.layout.fragment_update_default;
        BaseDialogFragment.Local local = Local.CENTER;
        switch (updateResponse.getLayout()) {
            case "fragment_update_official":
                layoutRes = R.layout.fragment_update_official;
                break;
            case "fragment_update_rouge":
                layoutRes = R.layout.fragment_update_rouge;
                break;
            case "fragment_update_deep":
                layoutRes = R.layout.fragment_update_deep;
                break;
            case "fragment_update_sample":
                layoutRes = R.layout.fragment_update_sample;
                break;
            default:
                break;
        }
        setLayoutRes(layoutRes);
        setLocal(local);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    //Fragment和Activity建立关联的时候调用的
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
        mContext = context;
    }

    //Fragment和Activity解除关联的时候调用
    @Override
    public void onDetach() {
        // Only mActivity is cleared, and checkPermissionAndDownPackage tests it to stop work after
        // detach; mContext is kept.
        super.onDetach();
        mActivity = null;
    }

    @Override
    protected boolean isCancel() {
        return !upgradeData.getForceUpgrade();
    }

    @Override
    public int getLayoutRes() {
        return fragmentLayout;
    }

    public void setLayoutRes(int fragmentLayout) {
        this.fragmentLayout = fragmentLayout;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View v) {
        initView(v);
        onKeyListener();
        createFilePath();
        //当为强制更新的时候，直接检查权限并开始下载
        if (upgradeData.getForceUpgrade()) {
            checkPermissionAndDownPackage();
        }


    }

    /**
     * Wraps the URL with a fixed Referer header; only the icon of the default layout is loaded
     * through it.
     */
    private GlideUrl buildGlideLoadURL(String loadUrl) {
        LazyHeaders headers = new LazyHeaders.Builder()
                //添加所需的请求头信息
                .addHeader("Referer", "https://www.update-service.example/")
                .build();
        return new GlideUrl(loadUrl, headers);
    }

    @SuppressLint("SetTextI18n")
    private void initView(View v) {
        final ImageView topIv = v.findViewById(R.id.iv_top);
        final TextView tvDesc = v.findViewById(R.id.tv_desc);

        mProgress = v.findViewById(R.id.progress);
        mTvCancel = v.findViewById(R.id.tv_cancel);
        mTvOk = v.findViewById(R.id.tv_ok);
        mProgress.setMax(100);
        mProgress.setProgress(0);
        String version = "V" + upgradeData.getVersion() + "." + upgradeData.getVersionCode();
        if ("fragment_update_default".equals(updateResponse.getLayout())) {
            ImageView iconIv = v.findViewById(R.id.iv_icon);
            GlideUrl glideUrl = buildGlideLoadURL(updateResponse.getIcon());
            Glide.with(this).load(glideUrl).into(iconIv);
        } else {
            TextView tvVersion = v.findViewById(R.id.tv_version);
            tvVersion.setText(version);

        }
        Log.d(TAG, "[Betauper] UpgradeData" + upgradeData.toString());
        if (updateResponse.getDiyLayout()) {
            Log.d(TAG, "[Betauper] initView: getTopImage >>>>>>>>>>>" + StrUtil.isBlank(layoutFrame.getTopImage()));
            if (!StrUtil.isBlank(layoutFrame.getTopImage())) {
                Glide.with(this).load(layoutFrame.getTopImage()).into(topIv);
            }
        }
        tvDesc.setTextSize(16);
        tvDesc.setText(upgradeData.getUpdateDesc() == null ? "有新版本更新啦！" : upgradeData.getUpdateDesc());
        if (upgradeData.getForceUpgrade()) {
            mTvCancel.setVisibility(View.GONE);
        } else {
            mTvCancel.setVisibility(View.VISIBLE);
        }
        mTvOk.setVisibility(View.VISIBLE);
        mTvOk.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    /**
     * Without a dialog no key listener is installed. For a forced upgrade Back is consumed by
     * returning true, so the dialog stays. Otherwise a running download is paused and its files
     * cleared, and the next prompt time is stored 24 hours ahead; returning false then lets the
     * default Back handling go on.
     */
    private void onKeyListener() {
        MkvUtil mkvUtil = MkvUtil.getInstance();
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (upgradeData.getForceUpgrade()) {
                            return true;
                        }
                        //下载中离开界面，则停止下载
                        if (downloadStatus == DOWNLOAD_LOADING && downloadTask != null && downloadTask.isRunning()) {
                            downloadTask.pause();
                            //清除已下载文件
                            UpdateUtils.clearDownload();
                        }
                        //保存数据 下次触发时间
                        Date date = DateUtil.offsetHour(new Date(), 24);
                        Log.d(TAG, "[Betauper] nextFragmentTime: " + date.toString());
                        mkvUtil.encode("nextFragmentTime", date.toString());
                    }
                    return false;
                }
            });
        }
    }

    //APP 最终下载文件
    private File file;
    /**
     * One Runnable instance is reused for every report handed to ThreadUtil.
     */
    private final Runnable workRunnable = new Runnable() {
        @Override
        public void run() {
            reportData();
        }
    };

    //生成下载保存路径，并根据文件是否已存在设置状态
    private void createFilePath() {
        savePackagePath = UpdateUtils.getUserPackageDownSavePath(mActivity, updateResponse.getName(), updateResponse.getUpgradeData().getType() == 3 ? ".apk" : ".wgt");
        Log.e(TAG, "[Betauper] createFilePath: " + savePackagePath);
        file = new File(savePackagePath);
        if (file.exists()) {
            //已下载，提示安装
            changeDownloadStatus(DOWNLOAD_FINISHED);
        } else {
            changeDownloadStatus(DOWNLOAD_INITIAL);
        }
    }


    private BaseDownloadTask downloadTask;

    @Override
    public void onClick(View v) {
        if (!NoDoubleClickUtil.checkDoubleClick(v.getId())) return;
        MkvUtil mkvUtil = MkvUtil.getInstance();
        final int id = v.getId();
        if (id == R.id.tv_ok) {
            Log.d(TAG, "[Betauper] onClick: downloadStatus:" + downloadStatus);
            switch (downloadStatus) {
                case DOWNLOAD_INITIAL:
                // A task already created for this dialog is paused, except for a forced upgrade,
                // where the click does nothing; with no task yet, the download is started through
                // the permission check.
                case DOWNLOAD_LOADING: {
                    //当Task不为空的时候，说明更新弹窗存在正在下载的任务
                    if (downloadTask != null) {
                        //如果不是强制更新的时候，才允许暂停下载
                        if (!upgradeData.getForceUpgrade()) {
                            downloadTask.pause();
                        }
                    } else {
                        checkPermissionAndDownPackage();
                    }
                    break;
                }
                // The file is checked again because it may be gone; if missing, the package is
                // downloaded again. A type 3 package is installed and the dialog dismissed, while
                // a widget package keeps the dialog open with an updating label.
                case DOWNLOAD_FINISHED: {
                    if (new File(savePackagePath).exists()) {
                        if (upgradeData.getType() == 3) {
                            UpdateUtils.installNormal(mContext, savePackagePath, updateResponse.getPackageName());
                            dismissDialog();
                        } else {
                            mTvOk.setText("正在更新...");
                            UpdateUtils.installWidget(mContext, savePackagePath, updateResponse.getPackageName());
                        }
                    } else {
                        checkPermissionAndDownPackage();
                    }
                    break;
                }
                // The error status has already cleared the download, so this starts a fresh
                // download.
                case DOWNLOAD_ERROR: {
                    checkPermissionAndDownPackage();
                    break;
                }
                // reuse() prepares the paused task so start() can run it again with the same
                // listener.
                case DOWNLOAD_PAUSE: {
                    Toast.makeText(mActivity, "继续下载", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "onClick:isRunning: " + downloadTask.isRunning());
                    if (downloadTask != null) {
                        downloadTask.reuse();
                        downloadTask.start();
                    }
                    break;
                }
            }

        } else if (id == R.id.tv_cancel) {
            if (!upgradeData.getForceUpgrade()) {
                if (downloadStatus == DOWNLOAD_LOADING) {
                    //下载中点击取消，则暂停下载
                    if (downloadTask != null && downloadTask.isRunning()) {
                        downloadTask.pause();
                    }
                }
                //保存数据 下次触发时间
                Date date = DateUtil.offsetHour(new Date(), 24);
                Log.d(TAG, "[Betauper] nextFragmentTime: " + date.toString());
                mkvUtil.encode("nextFragmentTime", date.toString());
                //清除已下载文件
                UpdateUtils.clearDownload();
                dismissDialog();
            }

        }
    }

    //下载状态
    static final int DOWNLOAD_INITIAL = 6;
    static final int DOWNLOAD_LOADING = 7;
    static final int DOWNLOAD_FINISHED = 8;
    static final int DOWNLOAD_ERROR = 9;
    static final int DOWNLOAD_PAUSE = 10;
    private static int downloadStatus = DOWNLOAD_INITIAL;//6->初始化，7->下载中，8->下载完成，9->下载失败，10->暂停

    /**
     * Stores the status first, then updates the button text and progress bar, so it needs the
     * views from initView. INITIAL removes the bar from the layout while FINISHED only hides it
     * and keeps its space; ERROR also clears downloaded files, so the next attempt starts from
     * scratch.
     */
    private void changeDownloadStatus(int status) {
        downloadStatus = status;
        switch (status) {
            case DOWNLOAD_INITIAL: {
                mTvOk.setText("开始下载");
                mProgress.setVisibility(View.GONE);
                break;
            }
            case DOWNLOAD_FINISHED: {
                mTvOk.setText("开始安装");
                mProgress.setVisibility(View.INVISIBLE);
                break;
            }
            case DOWNLOAD_LOADING: {
                mTvOk.setText("下载中……");
                mProgress.setVisibility(View.VISIBLE);
                break;
            }
            case DOWNLOAD_ERROR: {
                mProgress.setVisibility(View.VISIBLE);
                mTvOk.setText("错误，点击继续");
                UpdateUtils.clearDownload();
                break;
            }
            case DOWNLOAD_PAUSE: {
                mProgress.setVisibility(View.VISIBLE);
                mTvOk.setText("暂停下载");
                break;
            }
        }
    }

    /**
     * Both storage permissions must be granted before a download is started.
     */
    private static final String[] mPermission = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Returns quietly once detached. With permissions already granted the download starts and its
     * task is kept for onClick and the back key. Otherwise permissions are requested: when all are
     * granted this method runs again, passes the isGranted check and downloads; a partial grant
     * only shows a toast. A permanent denial offers a dialog that opens the app's permission
     * settings, and its negative button does nothing. NoClassDefFoundError is caught for when the
     * permission library classes are absent at runtime.
     */
    private void checkPermissionAndDownPackage() {
        //检测是否持有所需权限
        if (mActivity == null) {
            Log.d(TAG, "[Betauper] getPermission: mActivity丢失");
            return;
        }
        try {
            if (XXPermissions.isGranted(mActivity, mPermission)) {
                Log.d(TAG, "[Betauper] getPermission: 已经获得所需所有权限");
                //启动下载更新
                downloadTask = downUpdatePackage(upgradeData.getDownloadUrl(), savePackagePath, getListener());
            } else {
                //申请权限
                XXPermissions.with(mActivity)
                        .permission(mPermission)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (all) {
                                    Log.d(TAG, "[Betauper] getPermission: 获取权限成功");
                                    Log.e(TAG, "[Betauper] getPermission: List:" + permissions);
                                    Toast.makeText(mActivity, "获取权限成功", Toast.LENGTH_SHORT).show();
                                    checkPermissionAndDownPackage();
                                } else {
                                    Log.d(TAG, "[Betauper] getPermission: 部分权限未正常授予");
                                    Toast.makeText(mActivity, "部分权限未正常授予", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onDenied(@NonNull List<String> permissions, boolean never) {
                                OnPermissionCallback.super.onDenied(permissions, never);
                                Log.e(TAG, "[Betauper] getPermission: 被永久拒绝授权，请手动授予权限");
                                Log.e(TAG, "[Betauper] getPermission: List:" + permissions);
                                if (never) {
                                    Toast.makeText(mActivity, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle("提示");
                                    builder.setMessage("应用更新需要使用您的存储和安装权限！");
                                    builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            XXPermissions.startPermissionActivity(mActivity, permissions);
                                        }
                                    });
                                    builder.setNegativeButton("不了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();

                                } else {
                                    Log.e(TAG, "[Betauper] getPermission: 获取权限失败");
                                    Toast.makeText(mActivity, "获取权限失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.e(TAG, "[Betauper] getPermission: 缺少授权请求类");
            Toast.makeText(mActivity, "获取权限失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call creates and starts a new task for the URL and path, and sends one download report
     * per start, not per completion.
     */
    private BaseDownloadTask downUpdatePackage(String downloadUrl, String savePackagePath, FileDownloadListener listener) {
        BaseDownloadTask task = FileDownloader.getImpl()
                .create(downloadUrl)
                .setPath(savePackagePath)
                .setListener(listener);
        task.start();
        asyncReport();
        return task;
    }

    /**
     * Created lazily once, so every task started by this fragment reports to the same listener.
     */
    private FileDownloadListener listener;

    public FileDownloadListener getListener() {
        if (listener == null) {
            listener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    changeDownloadStatus(DOWNLOAD_LOADING);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Uses the int byte counts, e.g. 2,500,000 of 10,000,000 bytes gives 25, shown
                    // as 25%.
                    float totalBytesf = task.getSmallFileTotalBytes();
                    float soFarBytesf = task.getSmallFileSoFarBytes();
                    int progress = (int) (soFarBytesf / totalBytesf * 100);
                    mProgress.setProgress(progress);
                    mTvOk.setText("下载中……" + progress + "%");
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    if (upgradeData.getForceUpgrade()) {
                        //当为强制更新时，下载完成进度显示
                        mProgress.setProgress(100);
                    }
                    changeDownloadStatus(DOWNLOAD_FINISHED);
                    if (upgradeData.getType() == 3) {
                        UpdateUtils.installNormal(mActivity, savePackagePath, updateResponse.getPackageName());
                    } else {
                        mTvOk.setText("正在更新...");
                        UpdateUtils.installWidget(mContext, savePackagePath, updateResponse.getPackageName());
                    }

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    changeDownloadStatus(DOWNLOAD_PAUSE);
                    Toast.makeText(mContext, "暂停下载", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    changeDownloadStatus(DOWNLOAD_ERROR);
                    Log.e("BaseDownloadTask", String.valueOf(e.getLocalizedMessage()));
                    Toast.makeText(mContext, "下载错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    // The same url and path are already downloading: that download goes on
                    Log.w("BaseDownloadTask", String.valueOf(task.getErrorCause()));
                    changeDownloadStatus(DOWNLOAD_LOADING);
                }

            };
        }
        return listener;
    }

    //异步上报下载状态
    private void asyncReport() {
        ThreadUtil.execute(workRunnable);
    }


    /**
     * Reads key, package name and version values stored earlier and posts a JSON body with type
     * "download" and the current time in milliseconds as value. The scheduling comes from
     * NetworkManager.applySchedulers; success only logs the returned data and failure only prints
     * the stack trace, with no retry.
     */
    private void reportData() {
        MkvUtil mkvUtil = MkvUtil.getInstance();
        String key = mkvUtil.decodeString("key");
        String pkName = mkvUtil.decodeString("pkName");
        String versionCode = mkvUtil.decodeString("versionCode");
        String versionName = mkvUtil.decodeString("versionName");

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("type", "download");
        paramMap.put("value", "" + System.currentTimeMillis());
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, JSON.toJSONString(paramMap));

        NetworkManager.createService(INetworkService.class).statusReport(key, pkName, versionCode, versionName, requestBody)
                .compose(NetworkManager.applySchedulers(new HttpObserver<HttpResponse<String>>() {
                    @Override
                    public void onSuccess(HttpResponse<String> response) {
                        Log.e(TAG, "[Betauper] onSuccess: " + response.getData());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        e.printStackTrace();
                    }
                }));
    }

}
