package app.badges

import rs.lib.mp.pixi.Bitmap2
import services.AppServices

/**
 * The hint of the egg hunt: the egg drawn again over the badge's icon, lit like the landscape
 * (its colour transform), shown after a while without progress.
 */
class EggHint(colorTransform: FloatArray?) {
    private val bitmap = Bitmap2(AppServices.getInstance().getUiAtlas().findSubTexture("egg"))

    init {
        bitmap.setColorTransform(colorTransform)
        bitmap.isVisible = false
    }

    fun getBitmap(): Bitmap2 = bitmap

    fun setShown(value: Boolean) {
        bitmap.isVisible = value
    }
}
