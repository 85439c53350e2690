/*
 * Drives MyService directly, each start building a new instance with startId 1, and observes it
 * through the default preferences, the AudioManager and the observers registered on the
 * Settings.System URI. A ring change is simulated by setting the ring volume, notifying that URI
 * and idling the main looper so the service's observer runs. The tests cover which intents count
 * as a standard start, the scaling of the five follower streams, when nothing moves, the
 * foreground icon and text, and the restart after destroy or termination.
 */
package com.briravio.ringandnotificationvolumesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Order matches the parameters of assertFollowers: notification, media, system, alarm,
     * in-call.
     */
    private static final int[] FOLLOWERS = {AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM,
            AudioManager.STREAM_VOICE_CALL};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    private ServiceController<MyService> start(Intent intent) {
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    private Intent typed(String type) {
        return new Intent(app, MyService.class).putExtra("TYPE", type);
    }

    private void ringTo(int level) {
        audio.setStreamVolume(AudioManager.STREAM_RING, level, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // Idling runs what the change notification queued on the main looper, so the service has
        // reacted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int observers() {
        return shadowOf(app.getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).size();
    }

    private void assertFollowers(int notification, int media, int system, int alarm, int inCall) {
        int[] expected = {notification, media, system, alarm, inCall};
        for (int i = 0; i < FOLLOWERS.length; i++) {
            assertEquals("stream " + FOLLOWERS[i], expected[i], audio.getStreamVolume(FOLLOWERS[i]));
        }
    }

    @Test
    public void nullIntentAndIntentWithoutTypeAreStandardStarts() {
        prefs.edit().putBoolean("run_in_foreground", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // A null intent, as the system passes when it recreates a service, still saves the ring
        // level and posts the foreground notification because run_in_foreground is on.
        MyService restarted = start(null).get();
        assertEquals(2, prefs.getInt("current_ringer_volume", -1));
        assertEquals(1, observers());
        assertEquals("Volume: 2 out of 7", shadowOf(restarted).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        prefs.edit().putBoolean("run_in_foreground", false).commit();
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        MyService plain = start(new Intent(app, MyService.class)).get();
        assertEquals(5, prefs.getInt("current_ringer_volume", -1));
        // The first instance was never destroyed, so its observer is still registered and the
        // count reaches 2.
        assertEquals(2, observers());
        assertNull(shadowOf(plain).getLastForegroundNotification());
    }

    @Test
    public void ringChangeScalesEachStreamWithCeilAndZeroAndRefreshesTheNotification() {
        prefs.edit().putBoolean("enabled_app", true).putBoolean("run_in_foreground", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        MyService service = start(typed("STANDARD")).get();

        // With the app enabled, a stream whose maximum equals the ring's 7 follows the ring
        // exactly, so notification, system, alarm and in-call land on 3.
        ringTo(3);
        assertEquals(3, prefs.getInt("current_ringer_volume", -1));
        // ceil(15 / 7 * 3) = 7 for media, whose maximum is 15.
        assertFollowers(3, 7, 3, 3, 3);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Volume: 3 out of 7",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A ring of 0 scales every follower to 0.
        ringTo(0);
        assertFollowers(0, 0, 0, 0, 0);
    }

    @Test
    public void nothingMovesWhileDisabledOrWhenTheRingDidNotChange() {
        for (int stream : FOLLOWERS) {
            audio.setStreamVolume(stream, 1, 0);
        }
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // enabled_app is unset, so the service treats the app as disabled: no follower moves and
        // the stored level stays 5.
        start(typed("STANDARD"));
        ringTo(3);
        assertFollowers(1, 1, 1, 1, 1);
        assertEquals(5, prefs.getInt("current_ringer_volume", -1));

        // Enabled now, but the stored level already equals the ring's 3, so the change
        // notification moves nothing.
        prefs.edit().putBoolean("enabled_app", true).putInt("current_ringer_volume", 3).commit();
        ringTo(3);
        assertFollowers(1, 1, 1, 1, 1);
    }

    @Test
    public void foregroundIconFollowsTheRingLevel() {
        // Ring 0 picks the mute icon, 3 the down icon and 4 the up icon, so the change from down
        // to up lies between 3 and 4.
        int[] levels = {0, 3, 4};
        int[] icons = {R.drawable.ic_volume_mute_black_24dp, R.drawable.ic_volume_down_black_24dp,
                R.drawable.ic_volume_up_black_24dp};
        for (int i = 0; i < levels.length; i++) {
            audio.setStreamVolume(AudioManager.STREAM_RING, levels[i], 0);
            MyService service = start(typed("START_FOREGROUND")).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("level " + levels[i], icons[i], notification.getSmallIcon().getResId());
        }
    }

    @Test
    public void destroyedServiceUnregistersAndIsStartedAgain() {
        ServiceController<MyService> service = start(typed("STANDARD"));
        // A second start on the same instance does not add a second observer.
        service.withIntent(typed("STANDARD")).startCommand(0, 2);
        assertEquals(1, observers());
        shadowOf(app).clearStartedServices();
        // Clearing first leaves only the restart in the queue; destroy removes the observer, and
        // once the looper idles MyService has been started again with no TYPE.
        service.destroy();
        assertEquals(0, observers());
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getStringExtra("TYPE"));

        // Terminating the application also brings the service back after the looper idles.
        app.onTerminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService() != null);
    }
}
