/*
 * Fits a landscape view to a sky-only scene: visibility sampling always returns 1, and the horizon
 * is pushed into the landscape shader from the owner's horizon and outline values, where -1 means
 * unset. updateTransform and onDeactivate both lead to updateHorizon; onDeactivate first sets the
 * shader pixel scale from screen density and sizes the sky.
 */
package app.sky2

import device.Display
import landscape.LandscapeView
import landscape.LandscapeView3
import yo.lib.mp.gl.landscape.sky.model.LandscapeShader

class SkyHorizonFit(landscape: LandscapeView) : LandscapeView3(landscape) {
    protected override fun sampleVisibility(cameraAzimuth: Float, viewDirectionAzimuth: Float, translucentHorizon: Float): Float {
        return 1f
    }

    private fun updateHorizon() {
        val landscape = checkNotNull(scene)
        val horizon: Float = getOwner().getHorizon()
        var outline: Float = getOwner().getOutline()
        // Nothing is changed unless both values are set. A manifest horizonLevel other than -1
        // replaces the owner's outline, and both values are divided by the shader scale, so
        // horizon 600 at scale 2 becomes 300.
        if (horizon != -1f && outline != -1f) {
            val definedOutline: Float = getViewInfo().manifest.horizonLevel.toFloat()
            if (definedOutline != -1f) {
                outline = definedOutline
            }
            val ramp: LandscapeShader = checkNotNull(landscape.renderer.getShader())
            val scale = ramp.getScale()
            val horizontAdjusted = horizon / scale
            ramp.setOffset(0f, 0f)
            ramp.setHorizonRange(horizontAdjusted, outline / scale)
            ramp.setHorizonY(horizontAdjusted)
        }
    }

    protected override fun updateTransform() {
        updateHorizon()
    }

    protected override fun onDeactivate() {
        val landscape = checkNotNull(scene)
        // Density 160 maps to 1.2, so 320 gives 320 / 160 * 1.2 = 2.4.
        val pixelScale: Float = Display.dpi() / 160f * 1.2f
        landscape.renderer.getShader().setPixelScale(pixelScale)
        val skyHorizon: Float = getOwner().getHorizon()
        val skyOutline: Float = getOwner().getOutline()
        // the sky spans the screen, down to the horizon where the host places one
        val owner = getOwner()
        if (owner.getViewWidth() > 0 && owner.getViewHeight() > 0) {
            // Without a horizon the sky spans the full view height; with one it ends at the
            // horizon value. A view with zero size leaves the sky size unchanged.
            scene.setSkySize(owner.getViewWidth().toFloat(), if (skyHorizon == -1f) owner.getViewHeight().toFloat() else skyHorizon)
        }
        if (skyHorizon == -1f || skyOutline == -1f) {
            return
        }
        if (!getOwner().isVisible()) {
            return
        }
        updateHorizon()
    }
}
