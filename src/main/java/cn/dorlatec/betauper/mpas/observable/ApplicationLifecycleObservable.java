/*
 * Singleton that registers itself for activity lifecycle callbacks and passes each callback on to
 * java.util.Observable observers as an integer event code from MpasConfig. Observers read the
 * activity through getmCurrentActivity while they are being notified, so every callback sets
 * mCurrentActivity before it notifies. A count of started activities gives app foreground and
 * background events when it moves between 0 and 1. Separate delayed checks on the main handler
 * after resume and pause give ON_FORNTGROUND and ON_BACKGROUND only when no other resume follows
 * within CHECK_DELAY. init must run before any resume or pause, because those post to the handler
 * it creates.
 */
package cn.dorlatec.betauper.mpas.observable;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.dorlatec.betauper.mpas.MpasConfig;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class ApplicationLifecycleObservable extends Observable implements Application.ActivityLifecycleCallbacks {

    private static String TAG = "MpasObservable";

    /**
     * Created in init on the main looper; resume and pause post their delayed checks here, so
     * posting before init would hit a null handler.
     */
    private Handler mMainHandler = null;
    /**
     * The activity observers get from getmCurrentActivity during a notification.
     */
    private Activity mCurrentActivity = null;
    /**
     * Started but not yet stopped activities. Example: A starts (0 to 1, app foreground), B starts
     * (1 to 2, no event), A stops (2 to 1), B stops (1 to 0, app background).
     */
    private int activityCount = 0;

    /**
     * app切后台，通过标识判断
     */
    private boolean mIsPaused = false;
    /**
     * Set on every resume and cleared only by the delayed pause check once no resume has followed
     * the pause.
     */
    private boolean mIsForeground = false;
    /**
     * Key of the last resumed activity instance; ON_CHANGE fires only when a resume brings a
     * different key.
     */
    private String mCurActivityHash = null;
    /**
     * Most recent delayed check; pause cancels it before posting its own.
     */
    private Runnable mCheckRunnable = null;

    /**
     * Holder class: the instance is built on the first getInstance call, and the JVM makes class
     * initialization thread-safe.
     */
    private static class ApplicationLifecycleObservableHolder {
        private static ApplicationLifecycleObservable INSTANCE = new ApplicationLifecycleObservable();
    }

    private ApplicationLifecycleObservable() {
    }

    public static ApplicationLifecycleObservable getInstance() {
        return ApplicationLifecycleObservableHolder.INSTANCE;
    }

    public void init(Application application) {
        if (application != null) {
            // Unregistering first keeps repeated init calls from registering this callback twice.
            application.unregisterActivityLifecycleCallbacks(this);
            application.registerActivityLifecycleCallbacks(this);
        }
        Log.d(TAG, "[Betauper] init Lifecycle");
        mMainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "[Betauper] onActivityCreated  Lifecycle : " + System.currentTimeMillis() + "   activity name   " + activity.getLocalClassName());
        this.mCurrentActivity = activity;
        notifyObservers(MpasConfig.ON_ACTIVITY_CREATED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "[Betauper] onActivityStarted  Lifecycle : " + System.currentTimeMillis() + "   activity name   " + activity.getLocalClassName());
        this.mCurrentActivity = activity;
        notifyObservers(MpasConfig.ON_ACTIVITY_STARTED);

        if (activityCount == 0) {
            Log.d(TAG, "[Betauper] Lifecycle >>>>>>>>>>>>>>>>>>> APP  Foreground");
            notifyObservers(MpasConfig.ON_APP_FORNTGROUND);
        }
        activityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "[Betauper] onActivityResumed  Lifecycle : " + System.currentTimeMillis() + "   activity name   " + activity.getLocalClassName());
        this.mCurrentActivity = activity;
        mIsPaused = false;
        // Read before mIsForeground is set, so the delayed check reports only a resume that came
        // while not in the foreground.
        final boolean wasBackground = !mIsForeground;
        mIsForeground = true;
        notifyObservers(MpasConfig.ON_ACTIVITY_RESUMED);

        String currentHash = getActivityHash(activity);
        // On the first resume mCurActivityHash is null, so ON_CHANGE always fires then.
        if (!currentHash.equals(mCurActivityHash)) {
            notifyObservers(MpasConfig.ON_CHANGE);
            mCurActivityHash = currentHash;
        }

        // A weak reference lets the pending runnable skip its event, not keep the activity alive,
        // if the activity is collected during the delay.
        final WeakReference<Activity> mActivityWeakReference = new WeakReference<>(activity);
        mMainHandler.postDelayed(mCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (wasBackground) {
                    Activity frontgroundActivity = mActivityWeakReference.get();
                    if (frontgroundActivity == null) {
                        Log.d(TAG, "[Betauper] onFront activity is null!");
                        return;
                    }
                    notifyObservers(MpasConfig.ON_FORNTGROUND);
                }
            }
        }, MpasConfig.CHECK_DELAY);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "[Betauper] onActivityPaused  Lifecycle : " + System.currentTimeMillis() + "   activity name   " + activity.getLocalClassName());
        this.mCurrentActivity = activity;
        notifyObservers(MpasConfig.ON_ACTIVITY_PAUSED);

        // A resume within CHECK_DELAY clears this, so the check posted below then sees false and
        // reports nothing.
        mIsPaused = true;
        // Cancels a pending resume check, so a pause that comes within the delay suppresses its
        // ON_FORNTGROUND.
        if (mCheckRunnable != null) {
            mMainHandler.removeCallbacks(mCheckRunnable);
        }

        final WeakReference<Activity> mActivityWeakReference = new WeakReference<>(activity);
        mMainHandler.postDelayed(mCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: A pauses and B resumes within the delay, so mIsPaused is false and
                // nothing fires; if no resume comes, ON_BACKGROUND fires once.
                if (mIsForeground && mIsPaused) {
                    // Cleared even when the activity was collected, so the next resume still
                    // counts as coming from the background.
                    mIsForeground = false;
                    Activity backgroundActivity = mActivityWeakReference.get();
                    if (backgroundActivity == null) {
                        Log.d(TAG, "[Betauper] onBackground activity is null!");
                        return;
                    }
                    notifyObservers(MpasConfig.ON_BACKGROUND);
                }
            }
        }, MpasConfig.CHECK_DELAY);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "[Betauper] onActivityStopped  Lifecycle : " + System.currentTimeMillis() + "   activity name   " + activity.getLocalClassName());
        // Observers are given the stopped activity; the one in front stays current afterwards.
        Activity frontActivity = mCurrentActivity;
        this.mCurrentActivity = activity;
        notifyObservers(MpasConfig.ON_ACTIVITY_STOPED);
        activityCount--;
        if (activityCount == 0) {
            Log.d(TAG, "[Betauper] >>>>>>>>>>>>>>>>>>> APP  Background ");
            notifyObservers(MpasConfig.ON_APP_BACKGROUND);
        }
        this.mCurrentActivity = frontActivity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "[Betauper] onActivityDestroyed  Lifecycle : " + System.currentTimeMillis() + "   activity name   " + activity.getLocalClassName());
        // As on stop: observers are given the destroyed activity, which stops being current.
        Activity frontActivity = mCurrentActivity;
        this.mCurrentActivity = activity;
        notifyObservers(MpasConfig.ON_APP_DESTROYED);
        // Only when the destroyed activity is the last resumed one: clearing the key makes the
        // next resume fire ON_CHANGE. On API 29 and up this also removes the object from the
        // activity's own callback list.
        if (getActivityHash(activity).equals(mCurActivityHash)) {
            mCurActivityHash = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.unregisterActivityLifecycleCallbacks(this);
            }
        }
        // If the destroyed activity was current, observers see null until the next lifecycle
        // callback.
        mCurrentActivity = frontActivity == activity ? null : frontActivity;
    }

    @Override
    public void notifyObservers(Object arg) {
        // Observable only notifies when its changed flag is set, so setting it on every call lets
        // each event reach observers.
        this.setChanged();
        super.notifyObservers(arg);
    }

    private String getActivityHash(Activity activity) {
        // Class name plus hashCode, so two instances of the same activity class usually get
        // different keys.
        return activity.getClass().getName() + activity.hashCode();
    }

    public Activity getmCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * app status
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isForeground() {
        return mIsForeground;
    }
}
