/*
 * Shows a single-choice dialog of alarm sounds and returns the chosen sound's uri as the activity
 * result under EXTRA_RINGTONE_PICKED_URI. Rows 0 and 1 are fixed Silence and YoWindow entries, and
 * every tone from RingtoneManager's alarm cursor follows, shifted by firstRingtonePosition.
 * onCreateContent reads the current uri and opens the dialog with the matching row preselected.
 * Tapping a row previews its sound. OK returns the last selected row, while cancel, back or
 * leaving the screen finishes without a result.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import alarmclock.AlarmListFragment;
import alarmclock.AlarmLogger;

import alarms.RingtonePlayer;

import config.AppConfig;

import reporting.ErrorReporter;

import resources.ResourceStrings;

import ringtones.RingtoneConstants;

import nh.BaseSettingsActivity;

import yo.app.R;
import yo.host.HostApp;

public class RingtonePickerActivity extends BaseSettingsActivity {
    /**
     * Same value as AlarmListFragment.yoWindowUri; it is both returned and previewed for row 1.
     */
    public static final Uri yoWindowUri = AlarmListFragment.yoWindowUri;
    private static int silencePosition = 0;
    private static int yoWindowPosition = 1;
    /**
     * Ringtone rows are cursor indexes plus 2: cursor index 3 is dialog row 5, and
     * getRingtoneUriAt subtracts it back.
     */
    private static int firstRingtonePosition = 2;
    /**
     * A dialog row, not a cursor index. openDialog sets it to the preselected row and every tap
     * overwrites it; OK converts it to a uri.
     */
    private int selectedPosition;
    private RingtoneManager ringtoneManager;
    private RingtonePlayer ringtonePlayer;

    public RingtonePickerActivity() {
        super(HostApp.getInstance().sessionInfo);
    }

    /**
     *
     * @return null in the case of error
     */
    private Intent createResultIntent(int position) {
        // Silence maps to silenceUri, YoWindow to yoWindowUri, and any other row to the cursor
        // tone at row minus 2. A null uri shows an error toast and yields null, so onPositiveClick
        // finishes without setting a result and the caller gets the default RESULT_CANCELED.
        Intent intent = new Intent();
        Uri context = null;
        if (position == yoWindowPosition) {
            context = yoWindowUri;
        }
        else if (position == silencePosition) {
            context = RingtoneConstants.silenceUri;
        }
        else {
            context = getRingtoneUriAt(position);
        }

        if (context == null) {
            Toast.makeText(this, AppConfig.localize("Error"), Toast.LENGTH_SHORT).show();
            return null;
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, context);
        return intent;
    }

    private Uri getRingtoneUriAt(int position) {
        try {
            // A stale cursor is reported and turned into null, and both callers answer that with
            // an error toast.
            return ringtoneManager.getRingtoneUri(position - firstRingtonePosition);
        } catch (StaleDataException e) {
            ErrorReporter.logException(e);
        }
        return null;
    }

    private void onRingtoneSelected(DialogInterface dialog, int item) {
        AlarmLogger.log("onClick: picked ringtone item=%d", item);
        // Recorded before playback so OK returns the last tapped row even when its preview fails.
        selectedPosition = item;
        // Any earlier preview is stopped first, so a tap on Silence simply leaves nothing playing.
        stopPlayback();
        playSound(item);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = createResultIntent(selectedPosition);
        if (intent != null) {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onCancelled(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    private void openDialog(Uri pickedUri)
    {
        AlarmLogger.log("openDialog");
        Cursor cursor = ringtoneManager.getCursor();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Cursor rows plus the two fixed rows: 10 alarm tones give a 12-entry title array.
        int count = cursor.getCount() + firstRingtonePosition;

        CharSequence[] ringtoneTitle = new CharSequence[count];
        ringtoneTitle[silencePosition] = AppConfig.localize("Silence");
        ringtoneTitle[yoWindowPosition] = AppConfig.localize("YoWindow");

        // The tone the system default stands for, as the cursor lists it (without the title query
        // newer systems add).
        Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        if (defaultUri != null) {
            defaultUri = defaultUri.buildUpon().clearQuery().build();
        }
        int currentPosition = -1;
        int defaultPosition = -1;
        while (cursor.moveToNext()) {
            // Column 1 is the title column in RingtoneManager's cursor, as TITLE_COLUMN_INDEX
            // defines it.
            String title = cursor.getString(1);
            ringtoneTitle[cursor.getPosition() + firstRingtonePosition] = title;
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            // currentPosition and defaultPosition hold cursor indexes, not dialog rows.
            if (uri != null && pickedUri != null && uri.equals(pickedUri)) {
                currentPosition = cursor.getPosition();
            }
            if (uri != null && uri.equals(defaultUri)) {
                defaultPosition = cursor.getPosition();
            }
        }
        AlarmLogger.log("openDialog: ringToneTitle count=%d", count);

        int position;
        // No tone matched: the YoWindow uri selects row 1. A missing uri with a known default
        // selects the default's row, for example default at cursor index 4 gives row 6. Anything
        // else, including an unknown uri, falls back to Silence.
        if (currentPosition == -1) {
            if (yoWindowUri.equals(pickedUri)) {
                position = yoWindowPosition;
            }
            else if (pickedUri == null && defaultPosition != -1) {
                // No ringtone was passed in, so the system default ringtone row is preselected.
                position = defaultPosition + firstRingtonePosition;
            }
            else {
                position = silencePosition;
            }
        } else {
            // Cursor index converted to a dialog row: a match at index 0 gives row 2.
            position = firstRingtonePosition + currentPosition;
        }

        selectedPosition = position;
        builder.setSingleChoiceItems(ringtoneTitle, position, (dialog, which) -> onRingtoneSelected(dialog, which));
        builder.setTitle(ResourceStrings.getString("ringtone_picker_title", AppConfig.localize("Ringtones")));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> onNegativeClick(dialog, whichButton));
        // Back or a touch outside the dialog finishes with no result, the same as Cancel.
        builder.setOnCancelListener(di -> onCancelled(di));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void playSound(int position) {
        AlarmLogger.log("playSound: position=%d", position);
        Uri uri;
        if (position == yoWindowPosition) {
            uri = yoWindowUri;
        }
        else if (position == silencePosition) {
            // There is nothing to preview for Silence; the caller has already stopped any
            // playback.
            return;
        }
        else {
            // Shares the stale-cursor handling with createResultIntent, so a failed lookup shows
            // the same toast.
            uri = getRingtoneUriAt(position);
        }

        if (uri == null) {
            Toast.makeText(this, AppConfig.localize("Error"), Toast.LENGTH_SHORT).show();
            return;
        }

        ringtonePlayer.play(uri);
    }

    private void stopPlayback() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.empty_activity);

        // Absent when the caller passes no current ringtone; openDialog then preselects the system
        // default.
        Uri uri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);

        ringtoneManager = new RingtoneManager(this);
        // Restricts the cursor to alarm tones, which the dialog rows are built from.
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        openDialog(uri);

        // Created after the dialog is shown but within the same create call, before any tap can
        // reach playSound.
        ringtonePlayer = new RingtonePlayer(getApplicationContext());
    }

    @Override
    protected void releaseResources() {
        if (ringtonePlayer != null) {
            // Cleared after release so stopPlayback turns into a no-op from then on.
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stops any preview still playing when the screen becomes visible again.
        stopPlayback();
    }

    @Override
    protected void onStop() {
        stopPlayback();
        // Leaving the screen stops the preview and ends the picker, so it never stays open in the
        // background.
        finish();
        super.onStop();
    }
}
