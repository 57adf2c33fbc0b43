package ui

import yo.app.R

/** Drawables the screens show by role. */
object Drawables {
    /** The picture of an error screen (network error). */
    @JvmField
    val errorImage = R.drawable.lb_ic_sad_cloud
}
