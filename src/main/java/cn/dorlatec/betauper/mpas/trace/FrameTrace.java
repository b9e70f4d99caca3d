/*
 * Measures frame timing on the main thread with Choreographer frame callbacks, counting only
 * frames in which the tracked activity's decor view drew. resume, which must run on the main
 * thread, sets up state on first use and starts the callback chain when the app is foreground;
 * pause removes it. Each doFrame posts itself again. For drawn frames while a scene is set, it
 * adds the interval in ms to a buffer, and about half of those frames start reportData on a worker
 * thread. reportData takes the buffer under the class lock, sorts intervals into dropped-frame
 * buckets, computes fps capped at 60, writes a shared result map and gives it to the current
 * ActivitySession.
 */
package cn.dorlatec.betauper.mpas.trace;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.ViewTreeObserver;

import cn.hutool.core.thread.ThreadUtil;
import cn.dorlatec.betauper.mpas.ActivitySession;
import cn.dorlatec.betauper.mpas.monitor.ActivityPerfMonitor;
import cn.dorlatec.betauper.mpas.observable.ApplicationLifecycleObservable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * 自定义Frame Monitor
 */
public class FrameTrace implements Choreographer.FrameCallback, ViewTreeObserver.OnDrawListener {
    public static final String TAG = "FrameTrace";

    /**
     * Set by the first main-thread resume; pause does nothing before then.
     */
    private boolean isCreated;
    public static final int DEFAULT_FPS_TIME_SLICE_ALIVE_S = 2;
    public static final float DEFAULT_DEVICE_REFRESH_RATE = 16.666668F;           // 默认刷新周期
    /**
     * Thresholds in dropped frames, checked from highest to lowest in reportData; fewer than 3
     * counts as best.
     */
    public static final int DEFAULT_DROPPED_FROZEN = 42;                          // 丢帧卡顿
    public static final int DEFAULT_DROPPED_HIGH = 24;                            // 丢帧高
    public static final int DEFAULT_DROPPED_MIDDLE = 9;                           // 丢帧略高
    public static final int DEFAULT_DROPPED_NORMAL = 3;                           // 丢帧略低

    private static FrameTrace mInstance;
    private Choreographer mChoreographer;
    /**
     * Starts true, so frame callbacks do nothing until resume finds the app foreground.
     */
    private volatile boolean isPause = true;
    /**
     * 0 means no baseline yet; the next frame only records its timestamp.
     */
    private long mLastFrameNanos;
    private float mFrameRefreshRate;

    /**
     * While empty, handleDoFrame throws frame intervals away.
     */
    private String mCurrentScene; // 防止切换场景后数据继续上传
    private float mFrameTotalTime;
    /**
     * Interval buffer in ms, guarded by the class lock; it is swapped out rather than cleared, so
     * the worker owns the old list.
     */
    private LinkedList<Float> mFrameData;
    /** 屏幕是否正在绘制 */
    private boolean isDrawing = false;
    /** 用于标记是否完成绘制或当前页面可能不需要绘制 */
    private boolean isInvalid = false;
    /** {@link FrameTrace.DropStatus} */
    private final HashMap<String,String> result = new HashMap<>();

    private FrameTrace() {
    }

    public HashMap<String, String> getResult() {
        return result;
    }

    public static synchronized FrameTrace getInstance() {
        if (null == mInstance) {
            mInstance = new FrameTrace();
        }
        return mInstance;
    }

    public void pause() {
        if (!isCreated) {
            return;
        }
        isPause = true;
        if (null != mChoreographer) {
            mChoreographer.removeFrameCallback(this);
            // Reset so the first frame after a later resume acts only as a baseline.
            mLastFrameNanos = 0;
        }
    }

    public void resume() {
        long threadId = Thread.currentThread().getId();
        long mainThreadId = Looper.getMainLooper().getThread().getId();
        Log.i(TAG, "[Betauper] isInMainThread threadId=" + threadId + ";" + "mainThreadId=" + mainThreadId);
        // Ensure that initialization was done on the main thread.
        if (mainThreadId != threadId) {
            Log.e(TAG, "[Betauper] FrameTrace init must create on main thread.");
            return;
        }
        // 初始化FPS、Choreographer（）
        if (!isCreated) {
            Log.d(TAG, "[Betauper] FrameTrace init.");
            isCreated = true;
            mFrameData = new LinkedList<>();
            mChoreographer = Choreographer.getInstance();
        }
        Log.d(TAG, "[Betauper] FrameTrace resume.");

        // When not foreground, isPause stays true and no callback is posted.
        if (ApplicationLifecycleObservable.getInstance().isForeground()) {
            isPause = false;
            if (null != mChoreographer) {
                // Removing first keeps repeated resume calls from chaining the callback twice.
                mChoreographer.removeFrameCallback(this);
                mChoreographer.postFrameCallback(this);
                mLastFrameNanos = 0;
            }
        }
    }

    public void setCurrentScene(String scene) {
        mCurrentScene = scene;
    }

    public void addDrawListener(final Activity activity) {
        // Posted to the decor view's queue; removing first avoids a second registration of the
        // same listener.
        isInvalid = false;
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(FrameTrace.this);
                activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(FrameTrace.this);
            }
        });
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        mFrameRefreshRate = display.getRefreshRate();
        Log.d(TAG, "[Betauper] 屏幕主频频率 =" + mFrameRefreshRate);
    }

    public void removeDrawListener(Activity activity) {
        // Stops doFrame from counting frames for this page.
        isInvalid = true;
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }

    @Override
    public void onDraw() {
        // doFrame clears this after each frame, so only intervals that ended with a draw pass are
        // counted.
        isDrawing = true;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (isPause) {
            return;
        }
        // Example: first frame after resume, baseline 0, takes the else branch and stores the
        // time; a frame 16.7 ms later has a baseline and its interval is measured.
        if (frameTimeNanos >= mLastFrameNanos && mLastFrameNanos > 0) {
            // 绘制区域大于 0（有绘制内容）
            if (!isInvalid && isDrawing) {
                handleDoFrame(frameTimeNanos);
            }
            if (null != mChoreographer) {
                mChoreographer.postFrameCallback(this);
            }
            mLastFrameNanos = frameTimeNanos;
            isDrawing = false;
        } else {
            mLastFrameNanos = frameTimeNanos;
            if (null != mChoreographer) {
                mChoreographer.postFrameCallback(this);
            }
        }
    }

    private void handleDoFrame(long frameTimeNanos) {

        final long diff = frameTimeNanos - mLastFrameNanos;
        // Gaps of 5 s or more are logged but still recorded.
        if (diff >= TimeUnit.SECONDS.toNanos(5L)) { // 5s
            Log.w(TAG, "[Betauper] WARNING drop frame! offset: " + diff + " ,scene: " + mCurrentScene);
        }
        // Same lock as reportData, which swaps the buffer.
        synchronized (getClass()) {
            if (TextUtils.isEmpty(mCurrentScene)) {
                return;
            }
            float ms = nanoTime2Ms(diff);
            mFrameTotalTime += ms;
            mFrameData.add(ms);
            //开始随机采样预警；
            if (Math.random() <= 0.5) {
                asyncReport();
            }
        }
    }




    private void asyncReport() {
        ThreadUtil.execute(workRunnable);
    }

    /**
     * A single runnable is reused for every report.
     */
    private final Runnable workRunnable = new Runnable() {
        @Override
        public void run() {
            reportData();
        }
    };

    private void reportData() {
        LinkedList<Float> list;
        // Only the swap is locked; bucketing runs outside the lock on the worker.
        synchronized (getClass()) {
            if (mFrameData.isEmpty()) {
                return;
            }
            list = mFrameData;
            mFrameData = new LinkedList<>();
            mFrameTotalTime = 0;
        }
        final int[] dropSum = new int[DropStatus.values().length];
        final int[] dropCount = new int[DropStatus.values().length];

        float totalValue = 0;
        int frameCount = 0;
        for (float timePerFrame : list) {
            totalValue += timePerFrame;
            frameCount++;
            // Frames lost in an interval, with 16 ms per frame. Example: 100 ms gives (int) 6.25 -
            // 1 = 5, normal (at least 3, below 9); 16.7 ms gives 0 and 10 ms gives -1, both best.
            final int droppedCount = (int) (timePerFrame / 16) - 1;
            // 掉帧统计算法
            if (droppedCount >= DEFAULT_DROPPED_FROZEN) {
                dropCount[DropStatus.DROPPED_FROZEN.index]++;
                dropSum[DropStatus.DROPPED_FROZEN.index] += droppedCount;
            } else if (droppedCount >= DEFAULT_DROPPED_HIGH) {
                dropCount[DropStatus.DROPPED_HIGH.index]++;
                dropSum[DropStatus.DROPPED_HIGH.index] += droppedCount;
            } else if (droppedCount >= DEFAULT_DROPPED_MIDDLE) {
                dropCount[DropStatus.DROPPED_MIDDLE.index]++;
                dropSum[DropStatus.DROPPED_MIDDLE.index] += droppedCount;
            } else if (droppedCount >= DEFAULT_DROPPED_NORMAL) {
                dropCount[DropStatus.DROPPED_NORMAL.index]++;
                dropSum[DropStatus.DROPPED_NORMAL.index] += droppedCount;
            } else {
                dropCount[DropStatus.DROPPED_BEST.index]++;
                // Negative counts from intervals shorter than 16 ms add 0.
                dropSum[DropStatus.DROPPED_BEST.index] += droppedCount < 0 ? 0 : droppedCount;
            }
        }

        // Example: 3 frames over 60 ms gives 1000 * 3 / 60 = 50 fps; shorter averages are capped
        // at 60.
        float fps = Math.min(60.f, 1000.f * frameCount / totalValue);

        result.put("value", String.valueOf((int) fps));
        result.put("frozen", String.valueOf(dropCount[DropStatus.DROPPED_FROZEN.index]));
        result.put("high", String.valueOf(dropCount[DropStatus.DROPPED_HIGH.index]));
        result.put("middle", String.valueOf(dropCount[DropStatus.DROPPED_MIDDLE.index]));
        result.put("normal", String.valueOf(dropCount[DropStatus.DROPPED_NORMAL.index]));
        // With no current session the map is still updated but not recorded.
        ActivitySession currentSession = ActivityPerfMonitor.getInstance().getCurrentSession();
        if (currentSession!=null){
            currentSession.recordFrameTrace(result);
        }

    }

    private float nanoTime2Ms(long nanoTime) {
        return nanoTime / 1000000.0f;
    }

    /**
     * index is the slot in the dropSum and dropCount arrays; the five values use 0 to 4.
     */
    public enum DropStatus {
        DROPPED_FROZEN(4), DROPPED_HIGH(3), DROPPED_MIDDLE(2), DROPPED_NORMAL(1), DROPPED_BEST(0);
        int index;

        DropStatus(int index) {
            this.index = index;
        }
    }

}
