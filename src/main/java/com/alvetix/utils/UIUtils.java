package com.alvetix.utils;

import android.content.Context;
import android.os.Handler;

import com.alvetix.BaseApplication;

/**
 * Shortcuts to the application context and main-thread handler that BaseApplication sets up in
 * the main process.
 */
public class UIUtils {

    public static Context getContext() {
        return BaseApplication.getContext();
    }

    public static Handler getMainHandler() {
        return BaseApplication.getMainHandler();
    }

    public static String getString(int id) {
        return getContext().getResources().getString(id);
    }

    public static int getColor(int id) {
        return getContext().getResources().getColor(id);
    }

    /**
     * Runs the task on the main thread after the delay.
     */
    public static boolean postDelayed(Runnable task, long delayMillis) {
        return getMainHandler().postDelayed(task, delayMillis);
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 gives 33.
     */
    public static int dip2px(int dip) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }
}
