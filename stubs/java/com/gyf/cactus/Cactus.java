/*
 * Stand-in for the Cactus keep-alive library, which no registry here serves: holds the
 * notification settings and starts or stops CactusService, a foreground service that shows them
 * to keep the process alive. It has no worker or one-pixel mode (the app turns both off).
 */
package com.gyf.cactus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class Cactus {

    private static final String TAG = "Cactus";
    private static final Cactus INSTANCE = new Cactus();

    private boolean debug;
    private boolean running;
    String channelId;
    String channelName;
    String title;
    String content;
    int smallIcon;

    private Cactus() {
    }

    public static Cactus getInstance() {
        return INSTANCE;
    }

    public Cactus isDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Cactus setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public Cactus setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public Cactus setTitle(String title) {
        this.title = title;
        return this;
    }

    public Cactus setContent(String content) {
        this.content = content;
        return this;
    }

    /** Accepted for the caller's chain; this stand-in has no worker mode. */
    public Cactus setWorkerEnabled(boolean enabled) {
        return this;
    }

    /** Accepted for the caller's chain; this stand-in has no one-pixel mode. */
    public Cactus setOnePixEnabled(boolean enabled) {
        return this;
    }

    public Cactus setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /** Starts the keep-alive foreground service with the settings given so far. */
    public void register(Context context) {
        running = true;
        Intent intent = new Intent(context, CactusService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        if (debug) {
            Log.d(TAG, "register");
        }
    }

    /** True from register until unregister. */
    public boolean isRunning(Context context) {
        return running;
    }

    public void unregister(Context context) {
        running = false;
        context.stopService(new Intent(context, CactusService.class));
        if (debug) {
            Log.d(TAG, "unregister");
        }
    }
}
