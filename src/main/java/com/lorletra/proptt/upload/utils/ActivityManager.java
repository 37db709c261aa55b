package com.lorletra.proptt.upload.utils;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The app's own stack of open activities (not android.app.ActivityManager). RootActivity adds
 * itself in onCreate, removes itself in onDestroy and registers as visible in onStart.
 */
public class ActivityManager {
    private static ActivityManager instance;
    private ArrayList<Activity> activityList = new ArrayList<>();
    private Activity visibleActivity;

    public static synchronized ActivityManager getInstance() {
        if (instance == null)
            instance = new ActivityManager();
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
        if (visibleActivity == activity)
            visibleActivity = null;
    }

    /** The most recently added activity still open, or null when none is. */
    public Activity lastActivity() {
        return activityList.isEmpty() ? null : activityList.get(activityList.size() - 1);
    }

    /** finish() is asynchronous; each activity leaves the list in its own onDestroy. */
    public void finishAllActivity() {
        for (Activity activity : activityList)
            activity.finish();
    }

    public ArrayList<Activity> getActivityList() {
        return activityList;
    }

    public void setVisibleActivity(Activity activity) {
        visibleActivity = activity;
    }

    public Activity getVisibleActivity() {
        return visibleActivity;
    }
}
