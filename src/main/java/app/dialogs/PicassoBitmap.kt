/*
 * Loads a Picasso request synchronously, logging any failure and returning null instead of
 * throwing.
 */
package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import core.Logger

fun RequestCreator.getBitmapOrNull(): Bitmap? {
    return try {
        get()
    }
    catch (e: Throwable) {
        Logger.error("Picasso get error: $e")
        null
    }
}
