/*
 * Builds intents that open MainActivity. The location variant starts from the plain main intent
 * and adds locationId, date and time string extras for the activity to read.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

/**
 * Intent factory
 */
public abstract class IntentFactory {
    public static Intent createMainIntent (Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static Intent createLocationIntent (Context context, String locationId, String date, String time) {
        Intent result = createMainIntent(context);
        // Null arguments are stored as they are, so a receiver reading these keys gets null back.
        result.putExtra("locationId", locationId);
        result.putExtra("date", date);
        result.putExtra("time", time);
        return result;
    }
}
