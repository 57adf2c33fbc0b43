package anim

/** The animations of the location search panel as it opens and closes. */
object SearchAnimations {
    @JvmField
    val enter = android.R.anim.fade_in

    @JvmField
    val exit = android.R.anim.fade_out
}
