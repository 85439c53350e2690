/*
 * Mirrors the ring volume onto other audio streams. Every start through onStartCommand saves the
 * current ring volume as "current_ringer_volume". It then shows or removes the foreground
 * notification, or, for a standard start, registers one observer on Settings.System. The
 * observer's onChange compares the ring volume with the saved value. When the app is enabled and
 * the value differs, it saves the new value and sets each chosen stream to its own maximum scaled
 * by ring volume over ring maximum. The preference keys are shared with MainActivity. onDestroy
 * unregisters the observer and broadcasts "YouWillNeverKillMe".
 */
package com.briravio.ringandnotificationvolumesync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MyService extends Service {
    /**
     * Fetched again on every start and in every onChange before use.
     */
    private AudioManager audioManager = null;
    /**
     * Null until the first standard start; a non-null value means an observer is registered, which
     * blocks a second registration.
     */
    SettingsContentObserver mSettingsContentObserver;
    /**
     * startForeground always uses this ID, so each later call replaces the same notification
     * instead of adding another.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 240;


    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("volumeSync", "volumeSync: onStartCommand");
        // A sticky restart by the system can deliver a null intent, and the extra may be absent;
        // both cases fall back to STANDARD.
        String startType = "STANDARD";
        if(intent != null) {
            startType = intent.getStringExtra("TYPE");
        }
        if(startType == null) {
            startType = "STANDARD";
        }
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Every start resets the baseline that onChange compares against, so only later ring
        // changes count as new. commit writes synchronously, so the value is stored before any
        // observer callback can read it.
        int currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        //Save current volume
        sharedPref.edit().putInt("current_ringer_volume", currentRingerVolume).commit();

        super.onCreate();

        // Any value other than the two foreground strings is handled as a standard start.
        if(startType.equals("START_FOREGROUND")) {
            Log.d("volumeSync", "appRestart: startForeground");
            setForegroundNotification(currentRingerVolume, max);
        } else if(startType.equals("STOP_FOREGROUND")) {
            Log.d("volumeSync", "appRestart: stopForground");
            // Removes the notification and leaves foreground mode, but the service keeps running
            // and the observer stays registered.
            stopForeground(true);

        } else {
            Log.d("volumeSync", "appRestart: others");
            // With notifyForDescendants set to true, every key under Settings.System triggers
            // onChange, not only the ring volume. A later standard start keeps the one observer.
            if(mSettingsContentObserver == null) {
                mSettingsContentObserver = new SettingsContentObserver(new Handler());
                Log.d("volumeSync", "appRestart: resigerContentObserver");
                getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true,
                        mSettingsContentObserver);
            }
            // Re-shows the notification after a standard or sticky restart if the user left the
            // foreground option on.
            boolean runInForeground = sharedPref.getBoolean("run_in_foreground", false);
            if(runInForeground) {
                setForegroundNotification(currentRingerVolume, max);
            }
        }


        // START_STICKY asks the system to recreate the service after it is killed; such restarts
        // are why a null intent is handled above.
        return START_STICKY;
    }

    /**
     * Picks the icon from the absolute ring level whatever the maximum: 0 shows mute, 1 to 3 show
     * down, 4 and above show up. For example, 5 of 7 shows the up icon with "Volume: 5 out of 7".
     * Calling startForeground again with the same ID refreshes the notification in place.
     */
    private void setForegroundNotification(int currentRingerVolume, int max) {
        int drawable = -1;
        if(currentRingerVolume == 0) {
            drawable = R.drawable.ic_volume_mute_black_24dp;
        } else if( currentRingerVolume < 4) {
            drawable = R.drawable.ic_volume_down_black_24dp;
        } else {
            drawable = R.drawable.ic_volume_up_black_24dp;
        }
        Notification status = new NotificationCompat.Builder(this)
                .setSmallIcon(drawable)
                .setContentTitle("Volume sync")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentText("Volume: " + currentRingerVolume + " out of " + max)
                .build();

        startForeground(FOREGROUND_NOTIFICATION_ID, status);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("volumeSync", "appRestart: onDestroy");
        getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        mSettingsContentObserver = null;
        // Uses the same action string as MainApplication.onTerminate.
        Intent broadcastIntent = new Intent("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);

    }

    /**
     * Not static, so onChange can use the service's context, its audioManager field and
     * setForegroundNotification.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("volumeSync", "appRestart: volumeChange");

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            boolean appEnabled = sharedPref.getBoolean("enabled_app", false);
            boolean notificationSync = sharedPref.getBoolean("notification_sync", true);
            boolean mediaSync = sharedPref.getBoolean("notification_media", true);
            boolean systemSync = sharedPref.getBoolean("notification_system", true);
            boolean alarmSync = sharedPref.getBoolean("notification_alarm", true);
            boolean inCallSync = sharedPref.getBoolean("notification_in_call", true);
            boolean runInForeground = sharedPref.getBoolean("run_in_foreground", false);

            // While the app is disabled nothing is written, not even the baseline, so after
            // re-enabling, the first change is compared against the last saved value.
            if(appEnabled) {
                super.onChange(selfChange);
                int oldVolume = sharedPref.getInt("current_ringer_volume", 0);

                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);



                // Filters out callbacks from unrelated settings; repeated callbacks at the same
                // ring level change nothing.
                if(currentRingerVolume != oldVolume) {
                    sharedPref.edit().putInt("current_ringer_volume", currentRingerVolume).commit();
                    int ringerMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    int notificationMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    int mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                    int alarmMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    int inCallMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

                    // Refreshes the icon and text only when the foreground option is on.
                    if(runInForeground) {
                        setForegroundNotification(currentRingerVolume, ringerMaxVolume);
                    }

                    if(notificationSync) {
                        // Each stream has its own try, so an exception on one stream is only
                        // logged and the later streams are still set.
                        try {
                            if (currentRingerVolume == 0) {
                                // A ring volume of 0 sets the stream to 0 directly. Flag 0 shows
                                // no volume panel and plays no sound.
                                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                            } else {
                                Log.d("volumeSync", "appRestart: volumeChange-notifications");
                                // The ratio is computed in double and rounded up, so any non-zero
                                // ring level gives at least 1. For example, with notification max
                                // 7, ring max 7 and ring 3, the result is ceil(1.0 × 3) = 3.
                                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int) Math.ceil(((double) notificationMaxVolume / ringerMaxVolume) * currentRingerVolume), 0);
                            }
                        } catch (Exception e) {
                           Log.d("volumeSync", "appRestart: volumeChange-e1");
                        }
                    }
                    if(mediaSync) {
                        try {
                            if (currentRingerVolume == 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            } else {
                                Log.d("volumeSync", "appRestart: volumeChange-media");
                                // Example for a larger range: media max 15, ring max 7 and ring 3
                                // give 15/7 × 3 ≈ 6.43, which rounds up to 7.
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(((double) mediaMaxVolume / ringerMaxVolume) * currentRingerVolume), 0);
                            }
                        } catch (Exception e) {
                           Log.d("volumeSync", "appRestart: volumeChange-e2");
                        }
                    }

                    if(systemSync) {
                        try {
                            if(currentRingerVolume == 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                            } else {
                                Log.d("volumeSync", "appRestart: volumeChange-system");
                                // Example for a smaller range: system max 7, ring max 15 and ring
                                // 1 give 7/15 ≈ 0.47, which rounds up to 1.
                                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) Math.ceil(((double) systemMaxVolume / ringerMaxVolume) * currentRingerVolume), 0);
                            }
                        } catch (Exception e) {
                           Log.d("volumeSync", "appRestart: volumeChange-e3");
                        }
                    }

                    if(alarmSync) {
                        try {
                            if(currentRingerVolume == 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                            } else {
                                Log.d("volumeSync", "appRestart: volumeChange-alarm");
                                // Same scaling against the alarm stream's own maximum, so the
                                // alarm follows the ring level proportionally.
                                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.ceil(((double) alarmMaxVolume / ringerMaxVolume) * currentRingerVolume), 0);
                            }
                        } catch (Exception e) {
                           Log.d("volumeSync", "appRestart: volumeChange-e4");
                        }
                    }

                    if(inCallSync) {
                        try {
                            if(currentRingerVolume == 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
                            } else {
                                Log.d("volumeSync", "appRestart: volumeChange-alarm");
                                // The voice-call stream scales the same way, using its own maximum
                                // as the numerator.
                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) Math.ceil(((double) inCallMaxVolume / ringerMaxVolume) * currentRingerVolume), 0);
                            }
                        } catch (Exception e) {
                           Log.d("volumeSync", "appRestart: volumeChange-e5");
                        }
                    }
                }
            }
        }
    }

}
