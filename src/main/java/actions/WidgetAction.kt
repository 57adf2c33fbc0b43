package actions

import android.app.PendingIntent

/** A tap action of a widget view. */
class WidgetAction(private val intent: PendingIntent) {
    fun build(): PendingIntent = intent
}
