/*
 * Tints the preview with the scene's light colour at the fragment's horizon angle. It sets the
 * moment's hour from that angle, applies the model, invalidates, and sets the resulting colour as
 * a multiplying LightingColorFilter on the UI thread. Nothing is applied when the fragment has no
 * activity.
 */
package app.eraser

import android.graphics.LightingColorFilter

internal class ColorFilterAction(private val fragment: PreviewFragment) : () -> Unit {
    override fun invoke() {
        val context = fragment.landscapeNest.context
        val momentModel = context.momentModel
        context.moment.setLocalRealHour(fragment.getHorizonAngle())
        momentModel.apply()
        context.invalidate()
        val color = context.lightModel.getLightColor()
        val activity = fragment.activity
        if (activity != null) {
            activity.runOnUiThread {
                applyFilterOnUi(color)
            }
        }
    }

    private fun applyFilterOnUi(color: Int) {
        val filter = LightingColorFilter(color, 0)
        val view = fragment.previewView
        view.colorFilter = filter
    }
}
