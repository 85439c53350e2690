/*
 * Logs application start and termination, and on termination broadcasts an Intent with action
 * "YouWillNeverKillMe", the same action MyService sends from onDestroy.
 */
package com.briravio.ringandnotificationvolumesync;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("VolumeSync", "appRestart - Main application onCreate");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.d("VolumeSync", "appRestart - Main application onTerminate");

        Intent broadcastIntent = new Intent("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);


    }

}
