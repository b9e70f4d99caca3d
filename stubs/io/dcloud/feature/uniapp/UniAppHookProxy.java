package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's application hook (the runtime cannot be had here): the runtime
 * calls the class named as "hooksClass" in package.json when the app's processes start.
 */
public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
