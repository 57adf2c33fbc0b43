/*
 * Settings screen that hosts AlarmListFragment for the alarm clock. The static starters open it
 * with CLEAR_TOP and an optional data uri. onCreateContent sets up a transparent toolbar with an
 * up arrow and the fragment's description. On the app's first launch it seeds one disabled default
 * alarm, and it adds the immersive flag when the model forces full-screen activities.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import alarmclock.AlarmListFragment;

import alarms.AlarmDatabase;

import appstate.AppStartup;

import config.AppConfig;

import nh.BaseSettingsActivity;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.GeneralSettings;

public class AlarmListActivity extends BaseSettingsActivity {
    public static void open(Activity activity, Uri data) {
        startWithData(activity, data);
    }

    public static void start(Activity activity) {
        startWithData(activity, null);
    }

    public static void startWithData(Activity activity, Uri data) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        // CLEAR_TOP reuses an instance already on the back stack and clears the activities above
        // it, so repeated opens do not pile up alarm lists.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // start() passes null, which leaves the intent without data.
        if (data != null) {
            intent.setData(data);
        }
        activity.startActivity(intent);
    }

    public AlarmListActivity() {
        super(HostApp.getInstance().sessionInfo, R.id.content);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.alarms_list);
        setTitle("YoWindow " + AppConfig.localize("Alarm Clock"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateUpClicked(v));
        // Alpha 00 makes the toolbar fully transparent, so the layout behind it shows through.
        toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Set through a static call on the fragment class rather than on the instance that
        // createFragment returns.
        AlarmListFragment.setDescription(AppConfig.localize("Wake up to the sounds of YoWindow"));

        // Seeds one alarm only on the app's first launch, and once: later launches and a second
        // opening of the list do not duplicate it.
        if (AppStartup.launchCount == 1 && !GeneralSettings.isDefaultAlarmInserted()) {
            insertDefaultAlarm();
            GeneralSettings.setDefaultAlarmInserted(true);
        }

        if (YoModel.getToForceFullScreenActivities()) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            // The immersive flag is ORed into the current flags so the existing visibility flags
            // are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AlarmListFragment();
    }

    /**
     * Keys are the alarm table's column names. The alarm is 8:00 and inserted with enabled 0, so
     * it appears in the list but does not ring until the user turns it on.
     */
    private void insertDefaultAlarm() {
        ContentValues values = new ContentValues();
        values.put("hour", 8);
        values.put("minutes", 0);
        values.put("daysofweek", 31);
        values.put("enabled", 0);
        values.put("vibrate", 0);
        values.put("label", "");
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
        values.put("delete_after_use", 0);
        AlarmDatabase.insert(values);
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    private void onNavigateUpClicked(View v) {
        onBackPressed();
    }
}
