/*
 * Launches MainActivity under Robolectric and checks what the screen shows and what it saves:
 * switches restored from preferences, the master switch gating the others, each stream switch
 * writing its own key, the foreground switch sending typed starts to MyService, the battery row
 * and the options menu. Some tests then run the intents the activity queued through a real
 * MyService to see the effect on volumes or on the foreground notification. Assertions read the
 * default SharedPreferences, the store the clicks are shown to write to.
 */
package com.briravio.ringandnotificationvolumesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Parallel arrays: the switch at each index saves under the key at the same index, so both
     * must keep the same order; indices 1 and 3 are media and alarm.
     */
    private static final int[] STREAM_SWITCHES = {R.id.syncNotification, R.id.syncMedia,
            R.id.syncSystem, R.id.syncAlarm, R.id.syncInCall};
    private static final String[] STREAM_KEYS = {"notification_sync", "notification_media",
            "notification_system", "notification_alarm", "notification_in_call"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private Switch switchOf(MainActivity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the five stream switches and the foreground switch together; the master switch is
     * left out because it is the one that toggles them.
     */
    private void assertOthers(MainActivity activity, boolean enabled) {
        for (int id : STREAM_SWITCHES) {
            assertEquals(enabled, switchOf(activity, id).isEnabled());
        }
        assertEquals(enabled, switchOf(activity, R.id.runInForeground).isEnabled());
    }

    @Test
    public void launchRestoresSwitchesFromPreferencesAndStartsStandardService() {
        assertTrue(app instanceof MainApplication);
        // With no saved preferences the defaults show: every stream switch on, foreground and
        // master off, and the others disabled.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name),
                ((Toolbar) fresh.findViewById(R.id.toolbar)).getTitle());
        for (int id : STREAM_SWITCHES) {
            assertTrue(switchOf(fresh, id).isChecked());
        }
        assertFalse(switchOf(fresh, R.id.runInForeground).isChecked());
        assertFalse(switchOf(fresh, R.id.mySwitch).isChecked());
        assertEquals(app.getString(R.string.app_disabled), text(fresh, R.id.switchStatus));
        assertEquals(app.getString(R.string.instructions_off), text(fresh, R.id.instructions));
        assertOthers(fresh, false);
        // Launching queues a MyService start typed STANDARD, the first intent in the
        // started-services queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals("STANDARD", started.getStringExtra("TYPE"));

        // commit writes synchronously, so the second activity built below already reads these
        // values.
        prefs.edit().putBoolean("enabled_app", true).putBoolean("notification_media", false)
                .putBoolean("run_in_foreground", true).commit();
        // Only media was saved as off; alarm has no saved key and keeps its default on, and master
        // on enables all the others.
        MainActivity saved = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(switchOf(saved, R.id.mySwitch).isChecked());
        assertFalse(switchOf(saved, R.id.syncMedia).isChecked());
        assertTrue(switchOf(saved, R.id.syncAlarm).isChecked());
        assertTrue(switchOf(saved, R.id.runInForeground).isChecked());
        assertEquals(app.getString(R.string.app_enabled), text(saved, R.id.switchStatus));
        assertEquals(app.getString(R.string.instructions_on), text(saved, R.id.instructions));
        assertOthers(saved, true);
    }

    @Test
    public void masterSwitchSavesStateSetsTextsAndEnablesOthersKeepingTheirState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch master = switchOf(activity, R.id.mySwitch);

        master.performClick();
        assertTrue(prefs.getBoolean("enabled_app", false));
        assertEquals(app.getString(R.string.app_enabled), text(activity, R.id.switchStatus));
        assertEquals(app.getString(R.string.instructions_on), text(activity, R.id.instructions));
        assertOthers(activity, true);
        // Turns system sync off while the switches are enabled, so the next step can show that
        // disabling keeps this choice instead of resetting it.
        switchOf(activity, R.id.syncSystem).performClick();

        master.performClick();
        assertFalse(prefs.getBoolean("enabled_app", true));
        assertEquals(app.getString(R.string.app_disabled), text(activity, R.id.switchStatus));
        assertEquals(app.getString(R.string.instructions_off), text(activity, R.id.instructions));
        assertOthers(activity, false);
        // Disabling greys the switches out without changing them: system stays off, alarm stays on
        // and foreground stays at its default off.
        assertFalse(switchOf(activity, R.id.syncSystem).isChecked());
        assertTrue(switchOf(activity, R.id.syncAlarm).isChecked());
        assertFalse(switchOf(activity, R.id.runInForeground).isChecked());
    }

    @Test
    public void streamSwitchesSaveTheirOwnPreferenceAndTheServiceLeavesOffStreamsAlone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Master goes on first so the stream switches are enabled before they are clicked.
        switchOf(activity, R.id.mySwitch).performClick();
        // Every stream switch starts on, so one click each turns it off and writes false under its
        // own key.
        for (int i = 0; i < STREAM_SWITCHES.length; i++) {
            switchOf(activity, STREAM_SWITCHES[i]).performClick();
            assertFalse(STREAM_KEYS[i], prefs.getBoolean(STREAM_KEYS[i], true));
        }
        // Stepping by 2 turns indices 0, 2 and 4 back on, which are notification, system and
        // in-call, and leaves media and alarm off.
        for (int i = 0; i < STREAM_SWITCHES.length; i += 2) {
            switchOf(activity, STREAM_SWITCHES[i]).performClick();
            assertTrue(STREAM_KEYS[i], prefs.getBoolean(STREAM_KEYS[i], false));
        }

        // The first queued start is the STANDARD one from launch; running it registers the service
        // for settings changes.
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Media and alarm sit at 1 and the ring moves to 3; notifying the Settings.System URI and
        // idling the main looper lets the service's observer react.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Notification, system and in-call are back on; media and alarm stay off.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void foregroundSwitchSavesItAndStartsOrStopsTheForegroundNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        switchOf(activity, R.id.mySwitch).performClick();
        // Drops the starts queued by launch and the master switch, so the next one read is the
        // foreground switch's.
        shadowOf(app).clearStartedServices();
        Switch foreground = switchOf(activity, R.id.runInForeground);

        foreground.performClick();
        assertTrue(prefs.getBoolean("run_in_foreground", false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START_FOREGROUND", start.getStringExtra("TYPE"));
        ServiceController<MyService> service =
                Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        foreground.performClick();
        assertFalse(prefs.getBoolean("run_in_foreground", true));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_FOREGROUND", stop.getStringExtra("TYPE"));
        // STOP_FOREGROUND goes to the same instance with startId 2, so the stop is seen on the
        // service that holds the notification.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void batteryRowShowsUntilExemptAndItsTapRequestsTheExemption() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        View row = controller.get().findViewById(R.id.battery_setting);
        // The row shows at first because the package is not yet exempt from battery optimizations.
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names this package as a package: URI in its data.
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pausing and resuming makes the activity check the exemption again, after which the row
        // is GONE.
        controller.pause().resume();
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void noOptionsMenuIsShownAndTheSettingsItemIsHandled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returning false from onCreateOptionsMenu keeps the menu from showing, while the settings
        // item is still reported as handled.
        assertFalse(activity.onCreateOptionsMenu(new RoboMenu(app)));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
    }
}
