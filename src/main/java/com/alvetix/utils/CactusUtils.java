/*
 * Starts and stops a keep-alive service built on the Cactus library, and ends the app by killing
 * its processes. startKeepAlive registers a notification whose channel id, channel name and title
 * all come from the app name. stopKeepAliveAndExit unregisters first, then after a delay kills the
 * other running processes and the current one.
 */
package com.alvetix.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.gyf.cactus.Cactus;
import com.alvetix.R;

import java.util.List;

/**
 * 基于Cactus的保活工具
 */
public class CactusUtils {

    /**
     * 开始保活
     */
    public static void startKeepAlive(Context context) {
        Cactus.getInstance()
                .isDebug(false)
                .setChannelId(context.getString(R.string.app_name))
                .setChannelName(context.getString(R.string.app_name))
                .setTitle(context.getString(R.string.app_name))
                .setContent(context.getString(R.string.app_name) + "is running.")
                .setWorkerEnabled(false)
                .setOnePixEnabled(false)
                .setSmallIcon(R.drawable.ic_launcher)
                .register(context);
    }

    /**
     * 停止保活
     */
    public static void stopKeepAlive(Context context) {
        // Unregisters only when Cactus reports it is running for this context.
        if (Cactus.getInstance().isRunning(context))
            Cactus.getInstance().unregister(context);
    }

    /**
     * kill所有进程，除了主进程
     */
    public static void killProcessExcludeMain(Context context) {
        //获取ActivityManager
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得正在运行的进程
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = mActivityManager.getRunningAppProcesses();
        // Every process listed by ActivityManager is killed except the one making the call, which
        // is left for killMainProcess.
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
            if (runningAppProcessInfo.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(runningAppProcessInfo.pid);
            }
        }
    }

    /**
     * Kill Main Process.
     */
    public static void killMainProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * 停保活后kill其他进程，再kill主进程
     */
    public static void stopKeepAliveAndExit(final Context context) {
        CactusUtils.stopKeepAlive(context);
        // The Handler uses the calling thread's Looper, so this method must run on a thread that
        // has one. The kills wait 1200 ms after unregistering.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CactusUtils.killProcessExcludeMain(context);
                // Must come last, since it ends the calling process and nothing after it can run.
                CactusUtils.killMainProcess();
            }
        }, 1200);
    }
}
