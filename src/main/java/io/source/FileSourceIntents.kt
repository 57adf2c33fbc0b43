package io.source

import android.content.Intent

/** Intents that let the user pick a file. */
object FileSourceIntents {
    /** Picks one openable image. */
    @JvmStatic
    fun createPickIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
}
