/*
 * One shared instance, created on the first call, holds activities in the order they were added.
 */
package com.fennonex.bleheadlight.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks open activities so they can be closed together.
 */
public class AppManager {
    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    /**
     * synchronized so that two threads cannot each create an instance.
     */
    public static synchronized AppManager getAppManager() {
        if (instance == null)
            instance = new AppManager();
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishActivity(Activity activity) {
        activities.remove(activity);
        activity.finish();
    }

    public void finishAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Cleared after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        activities.clear();
    }
}
