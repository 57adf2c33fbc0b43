package map.api

import android.graphics.Bitmap

/**
 * What a new marker shows and where: a drawable resource or a bitmap as its icon, and a title for
 * its bubble.
 */
data class MarkerOptions(
    val position: Scene,
    val title: String? = null,
    val iconResId: Int = 0,
    val bitmap: Bitmap? = null
)
