/*
 * Sets up process-wide state when the app starts: the ActiveAndroid database, the AppManager
 * settings singleton, and a lifecycle counter. The counter goes up on every activity resume and
 * down on every pause. isAnyActivityVisible therefore reports whether some activity of the app is
 * in the foreground, for example 1 while one screen is shown and 0 after it is paused.
 */
package com.cyvevia.speedometertm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.cyvevia.speedometertm.utils.AppManager;

public class NVApplication extends Application {
    public static final String SHOW_AD = "com.cyvevia.speedometertm.SHOW_AD";

    /**
     * Static, so anyone can read it without a reference to the Application; it is changed only by
     * the callbacks below on the main thread.
     */
    private static int resumedActivities = 0;

    public static boolean isAnyActivityVisible() {
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        // AppManager's context, preferences and helpers depend on this call, so it runs before any
        // activity is created.
        AppManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
