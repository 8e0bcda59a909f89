/*
 * Sends verbose log messages, all under one fixed tag.
 */
package com.alvetix.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
