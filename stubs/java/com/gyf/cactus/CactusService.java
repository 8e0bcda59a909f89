/*
 * Stand-in for the Cactus keep-alive library, which no registry here serves: the foreground
 * service that Cactus.register starts. It creates the notification channel and stays in the
 * foreground with a notification showing Cactus's title, content and small icon until stopped.
 */
package com.gyf.cactus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class CactusService extends Service {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cactus cactus = Cactus.getInstance();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(cactus.channelId, cactus.channelName,
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, cactus.channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setContentTitle(cactus.title)
                .setContentText(cactus.content)
                .setSmallIcon(cactus.smallIcon)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // Not restarted after the process dies: the settings live in this process only.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
