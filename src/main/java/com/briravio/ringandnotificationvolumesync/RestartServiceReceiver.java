package com.briravio.ringandnotificationvolumesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "YouWillNeverKillMe" broadcast that MyService.onDestroy and
 * MainApplication.onTerminate send, and brings the service back. The intent carries no TYPE, which
 * MyService takes as a standard start.
 */
public class RestartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MyService.class));
    }
}
