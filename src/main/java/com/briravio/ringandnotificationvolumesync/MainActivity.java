/*
 * Runs the settings screen. It keeps the sync choices in the default shared preferences, where
 * MyService reads the same keys. onCreate loads each switch from its key and then attaches
 * listeners that write every change back straight away. The per-stream switches default to on, and
 * the master and foreground switches default to off. While the master switch is off, the other
 * switches are greyed out. Each onCreate sends MyService a "STANDARD" start, and the foreground
 * switch sends "START_FOREGROUND" or "STOP_FOREGROUND". onResume shows a battery-optimisation
 * shortcut only on API 23 and later, and only while the app is not exempt.
 */
package com.briravio.ringandnotificationvolumesync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    /**
     * Default preferences for the application context, the same store MyService and its observer
     * read, so each key string used here must match theirs exactly.
     */
    private SharedPreferences sharedPref;

    private Switch runInForeground;
    private Switch syncNotification;
    private Switch syncMedia;
    private Switch syncSystem;
    private Switch syncAlarm;
    private Switch syncInCall;
    private TextView switchStatus;
    private TextView instructions;
    /**
     * Row offering the battery-optimisation exemption; onResume decides its visibility each time
     * the screen returns.
     */
    private View batterySettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        boolean appEnabled = sharedPref.getBoolean("enabled_app", false);

        batterySettings = findViewById(R.id.battery_setting);

        switchStatus = findViewById(R.id.switchStatus);
        instructions = findViewById(R.id.instructions);

        Switch mySwitch = findViewById(R.id.mySwitch);
        syncNotification = findViewById(R.id.syncNotification);
        syncMedia = findViewById(R.id.syncMedia);
        syncSystem = findViewById(R.id.syncSystem);
        syncAlarm = findViewById(R.id.syncAlarm);
        syncInCall = findViewById(R.id.syncInCall);
        runInForeground = findViewById(R.id.runInForeground);

        // Must run after the six switch fields are assigned above, because enableButtons
        // dereferences each of them.
        enableButtons(appEnabled);

        // Checked states are restored before any listener is attached, so these loads write
        // nothing back and send no service command. Defaults are true for each stream and false
        // for foreground, matching the defaults MyService reads.
        syncNotification.setChecked(sharedPref.getBoolean("notification_sync", true));
        syncMedia.setChecked(sharedPref.getBoolean("notification_media", true));
        syncSystem.setChecked(sharedPref.getBoolean("notification_system", true));
        syncAlarm.setChecked(sharedPref.getBoolean("notification_alarm", true));
        syncInCall.setChecked(sharedPref.getBoolean("notification_in_call", true));
        runInForeground.setChecked(sharedPref.getBoolean("run_in_foreground", false));
        // The master switch is restored before its listener exists, so the status and instruction
        // text for the restored state is set further down instead.
        mySwitch.setChecked(appEnabled);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // apply writes asynchronously, and the observer in MyService reads enabled_app
                    // on every change, so toggling here starts or stops syncing without restarting
                    // the service.
                    sharedPref.edit().putBoolean("enabled_app", true).apply();
                    switchStatus.setText(R.string.app_enabled);
                    instructions.setText(R.string.instructions_on);
                    enableButtons(true);
                } else {
                    sharedPref.edit().putBoolean("enabled_app", false).apply();
                    switchStatus.setText(R.string.app_disabled);
                    instructions.setText(R.string.instructions_off);
                    enableButtons(false);
                }

            }
        });
        // Each stream listener only stores its flag; the service picks it up on the next volume
        // change, so no command is needed.
        syncNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("notification_sync", isChecked).apply();
            }
        });

        syncMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("notification_media", isChecked).apply();
            }
        });

        syncSystem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("notification_system", isChecked).apply();
            }
        });

        syncAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("notification_alarm", isChecked).apply();
            }
        });

        syncInCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("notification_in_call", isChecked).apply();
            }
        });

        // The choice is stored first, so a later standard start also finds it, and then the
        // running MyService receives a command through onStartCommand to show or remove its
        // notification.
        runInForeground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("run_in_foreground", isChecked).apply();
                if(isChecked) {
                    Intent serviceIntent = new Intent(MainActivity.this, MyService.class);
                    serviceIntent.putExtra("TYPE", "START_FOREGROUND");
                    startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(MainActivity.this, MyService.class);
                    serviceIntent.putExtra("TYPE", "STOP_FOREGROUND");
                    startService(serviceIntent);
                }
            }
        });


        // Needed because the master listener above was attached after setChecked, so it did not
        // fire for the restored value.
        if (mySwitch.isChecked()) {
            switchStatus.setText(R.string.app_enabled);
            instructions.setText(R.string.instructions_on);
        } else {
            switchStatus.setText(R.string.app_disabled);
            instructions.setText(R.string.instructions_off);
        }

        // Sent on every creation of this screen; MyService registers its observer only once, so
        // repeated standard starts do not stack observers.
        Intent serviceIntent = new Intent(MainActivity.this, MyService.class);
        serviceIntent.putExtra("TYPE", "STANDARD");
        startService(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final String packageName = getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations and the request action need API 23 (M); on older versions
        // the row stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(pm.isIgnoringBatteryOptimizations(packageName)) {
                batterySettings.setVisibility(View.GONE);
            } else {
                batterySettings.setVisibility(View.VISIBLE);
                // The listener is reattached on every resume while the app is not exempt, and each
                // new one replaces the last. After the user grants the exemption and comes back,
                // the next onResume hides the row.
                batterySettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The request action targets one app through a package URI, for example
                        // "package:com.briravio.ringandnotificationvolumesync".
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);

                    }
                });
            }
        } else {
            batterySettings.setVisibility(View.GONE);
        }


    }

    /**
     * Changes only whether the five stream switches and the foreground switch respond to touch.
     * Their checked states and stored preferences stay as they are, so switching the app back on
     * restores the earlier choices.
     */
    private void enableButtons(boolean appEnabled) {
        if(appEnabled) {
            syncNotification.setEnabled(true);
            syncMedia.setEnabled(true);
            syncSystem.setEnabled(true);
            syncAlarm.setEnabled(true);
            syncInCall.setEnabled(true);
            runInForeground.setEnabled(true);
        } else {
            syncNotification.setEnabled(false);
            syncMedia.setEnabled(false);
            syncSystem.setEnabled(false);
            syncAlarm.setEnabled(false);
            syncInCall.setEnabled(false);
            runInForeground.setEnabled(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, so the handler below gets no items from
        // a menu built here.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
