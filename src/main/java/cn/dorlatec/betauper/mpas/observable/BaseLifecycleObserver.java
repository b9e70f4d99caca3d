/*
 * Base Observer that turns the integer event codes from ApplicationLifecycleObservable into calls
 * to empty hook methods that subclasses override. The activity is read from the observable at
 * notification time. Every case, including the app-level ones whose hooks take no activity, is
 * skipped when there is no current activity. Any Throwable, such as a cast failure from another
 * Observable or a null or non-Integer argument, is printed and swallowed, so one observer does not
 * stop the notification.
 */
package cn.dorlatec.betauper.mpas.observable;

import android.app.Activity;

import cn.dorlatec.betauper.mpas.MpasConfig;

import java.util.Observable;
import java.util.Observer;

public class BaseLifecycleObserver implements Observer {

    @Override
    public void update(Observable o, Object arg) {
        try {
            ApplicationLifecycleObservable lifecycleObservable = (ApplicationLifecycleObservable) o;
            // Unboxes the Integer event code; a null argument throws here and is caught below.
            int type = (int) arg;
            // For stop and destroy events, this is the stopped or destroyed activity, because the
            // observable swaps it in only for the notification.
            Activity activity = lifecycleObservable.getmCurrentActivity();
            switch (type) {
                case MpasConfig.ON_ACTIVITY_CREATED:
                    if (activity != null) {
                        onActivityCreated(activity);
                    }
                    break;
                case MpasConfig.ON_ACTIVITY_STARTED:
                    if (activity != null) {
                        onActivityStarted(activity);
                    }
                    break;
                case MpasConfig.ON_ACTIVITY_RESUMED:
                    if (activity != null) {
                        onActivityResumed(activity);
                    }
                    break;
                case MpasConfig.ON_ACTIVITY_PAUSED:
                    if (activity != null) {
                        onActivityPaused(activity);
                    }
                    break;
                case MpasConfig.ON_ACTIVITY_STOPED:
                    if (activity != null) {
                        onActivityStopped(activity);
                    }
                    break;
                // The destroy event code is handed to onActivityDestroyed.
                case MpasConfig.ON_APP_DESTROYED:
                    if (activity != null) {
                        onActivityDestroyed(activity);
                    }
                    break;
                case MpasConfig.ON_CHANGE:
                    if (activity != null) {
                        onChange(activity);
                    }
                    break;
                case MpasConfig.ON_APP_FORNTGROUND:
                    if (activity != null) {
                        onAppForeground();
                    }
                    break;
                case MpasConfig.ON_APP_BACKGROUND:
                    if (activity != null) {
                        onAppBackground();
                    }
                    break;
                // Sent after the delayed resume check, so the activity is whichever one is current
                // at that point, not always the one that resumed.
                case MpasConfig.ON_FORNTGROUND:
                    if (activity != null) {
                        onActivityFrontground(activity);
                    }
                    break;
                case MpasConfig.ON_BACKGROUND:
                    if (activity != null) {
                        onActivityBackground(activity);
                    }
                    // Unknown codes are ignored.
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * activity 在前台
     */
    public void onActivityFrontground(Activity activity) {

    }

    /**
     * activity 切后台
     */
    public void onActivityBackground(Activity activity) {

    }

    /**
     * Default hooks do nothing; subclasses override only the events they need.
     */
    public void onActivityCreated(Activity activity) {

    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {

    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onChange(Activity activity) {
    }

    /**
     * Called when the started-activity count goes from 0 to 1.
     */
    public void onAppForeground() {
    }

    /**
     * Called when the last started activity stops.
     */
    public void onAppBackground() {
    }

}
