package com.alvetix.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The stack of live activities. BaseActivity pushes each one in onCreate and takes it off in
 * onDestroy, so the newest entry is the activity on top. Used from the main thread only.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Takes the activity off the stack and finishes it unless it is already finishing.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * The newest activity on the stack, or null when the stack is empty.
     */
    public Activity currentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.lastElement();
    }

    /**
     * Finishes every activity on the stack except those of the given class.
     */
    public void finishOtherActivity(Class<?> cls) {
        List<Activity> others = new ArrayList<Activity>();
        for (Activity activity : activityStack) {
            if (!activity.getClass().equals(cls)) {
                others.add(activity);
            }
        }
        for (Activity activity : others) {
            finishActivity(activity);
        }
    }
}
