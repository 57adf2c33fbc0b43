/*
 * Runs a diesel locomotive on top of VehicleSprite: fixed engine-loop and horn sound paths, an
 * engine rate of 2, and a volume of one tenth of the metrics sound factor. init sizes it, colors
 * the top and stripes, puts the engineer at child index 0 so it is drawn beneath the body, and
 * adds a zero-hit-area headlight on top. onAttached colors the body by distance, tints the glass
 * more strongly than Bus does and shows the headlight only when it is dark.
 */
package train

import app.theme.Engineer
import app.thunder.ColorTransformHelper
import color.ColorTransforms
import landscape.LandscapeView3
import audio.Metrics
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2

class Locomotive2(
    train: Train, landscapeView: LandscapeView3, private val locoContainer: DisplayObjectContainer, engineer: Engineer,
    private val headlight: DisplayObject
) :
    VehicleSprite(train, landscapeView, locoContainer) {

    override val engineSoundPath: String = "train/diesel_engine_loop.ogg"
    override val hornSoundPath: String = "train/diesel_horn"
    override val engineRate: Float = 2.0f

    override fun getEngineVolume(): Float = Metrics.instance.soundFactor() * 0.1f

    private val body = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
    private val glass = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer
    private val color1 = body.getChildByNameOrNull("color1") as DisplayObjectContainer
    private val color2 = body.getChildByNameOrNull("color2") as DisplayObjectContainer
    private val top = body.getChildByNameOrNull("top") as DisplayObjectContainer

    private val bodyColorTransform = ColorTransforms.create()
    private val lightColorTransform = ColorTransforms.create()
    private val glassColorTransform = ColorTransforms.create()

    override fun onAttached() {
        // Coloring is skipped while the locomotive is not on a stage.
        if (stage == null) return
        val ct = bodyColorTransform
        val worldZ = worldZ
        val projector = landscapeView.projector
        val scale = worldZ / projector.pivotZ
        ColorTransformHelper.updateForDistance(context, ct, scale)
        body.colorTransform = ct
        val gct = glass.requestColorTransform()
        if (context.light.isDark) {
            // Night uses a tint of 0.5 and day a colorize of 0.8, each combined with the light
            // transform.
            ColorTransforms.tint(glassColorTransform, 0x8c7f41, 0.5f)
            ColorTransforms.concat(glassColorTransform, lightColorTransform, gct)
        } else {
            ColorTransforms.colorize(glassColorTransform, 0x73898c, 0.8f)
            ColorTransforms.concat(glassColorTransform, lightColorTransform, gct)
        }
        glass.applyColorTransform()
        // The headlight is shown only in darkness, and its transform is updated only then.
        headlight.visible = context.light.isDark
        if (headlight.visible) {
            val ct2 = headlight.requestColorTransform()
            ColorTransformHelper.updateForDistance(context, ct2, scale, "light")
            headlight.applyColorTransform()
        }
    }

    init {
        val s = landscapeView.globalScale
        setWidth(456.7f * s)
        top.setColorLight(0x888888)
        color1.setColorLight(0x95392c)
        color2.alpha = 0.5f
        // Index 0 places the engineer beneath the rest of the locomotive's parts.
        engineer.autodispose = true
        locoContainer.addChildAt(engineer, 0)
        engineer.setX(45 * s)
        engineer.setY(-64 * s)
        headlight.setX(17 * s)
        headlight.setY(-47 * s)
        headlight.name = "head_light"
        // A zero-sized rectangle leaves the headlight with no area for hit tests.
        headlight.setHitRect(Rect2(0f, 0f, 0f, 0f))
        locoContainer.addChild(headlight)
    }
}
