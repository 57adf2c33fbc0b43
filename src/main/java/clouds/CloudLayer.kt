/*
 * Draws a row of cloud sprites along the bottom of the layer, cut from a texture atlas and tinted
 * with a vertical two-color gradient. Sky-change events and becoming visible both lead into
 * updateVisibility. It decides from the current and next cloud states whether the container shows,
 * and picks a layout phase when none is set. doUpdate lays the sprites out from that phase,
 * recolors them from the sky's cloud color and the haze color, and sets the container alpha. The
 * phase is reset to NaN whenever clouds are hidden, so a new one is chosen the next time they
 * appear.
 */
package clouds

import color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import sampling.LinearCongruentialRandom
import sampling.RandomUtils
import sampling.ShufflingPool
import teltebex.RenderOptions as SkyModelDelta
import skyview.Sky
import skyview.SkyLayer
import time.TimeUtils
import kotlin.math.PI

class CloudLayer(sky: Sky, private val atlas: TextureAtlas) : SkyLayer(sky) {
    companion object {
        /**
         * Sub-texture names looked up in the atlas, one sprite per name.
         */
        private val SPRITE_NAMES = arrayOf("a1", "b", "c", "c2", "j")
    }
    /**
     * Built on first use, and the same Sprite instances are reused by every layout, so each
     * layoutSprites pass overwrites their scale, rotation and position.
     */
    private val sprites by lazy {
        createSprites()
    }
    private val container: DisplayContainer = DisplayContainer()
    /**
     * NaN means no layout phase has been chosen yet; updateVisibility sets it and doUpdate passes
     * it to layoutSprites as the seed.
     */
    private var phase = java.lang.Float.NaN
    /**
     * Top and bottom gradient colors for each sprite, refreshed in updateColors before applyColors
     * reads them.
     */
    private var highColor = 0xffffff
    private var lowColor = 0xffffff

    init {
        addChild(container)
    }

    private fun createSprites(): Array<Sprite> {
        val count = SPRITE_NAMES.size
        val result = ArrayList<Sprite>()
        for (i in 0 until count) {
            val textureRegion = this.atlas.findSubTexture(SPRITE_NAMES[i])
            val bitmap = Sprite(textureRegion)
            // A centered pivot makes the flips and rotation in layoutSprites turn each sprite
            // about its middle.
            bitmap.pivotX = bitmap.width.toFloat() / 2
            bitmap.pivotY = bitmap.height.toFloat() / 2
            result.add(bitmap)
        }
        return result.toTypedArray()
    }

    private fun getSpriteArray(): Array<Sprite> = this.sprites

    private fun applyColors(sprite: Sprite) {
        // Vertices 0 and 1 get the high color, 2 and 3 the low one; a vertically flipped sprite swaps them
        var vertex0 = 0
        var vertex1 = 1
        var vertex2 = 2
        var vertex3 = 3
        val isMirrored = sprite.scaleY < 0
        if (isMirrored) {
            vertex0 = 2
            vertex1 = 3
            vertex2 = 0
            vertex3 = 1
        }
        var m = checkNotNull(stage).worldMatrix

        // The last argument differs between the two calls (1f here, 0f below), so the top and
        // bottom vertex pairs get different transforms.
        ColorTransforms.applyTransform(m, this.highColor, this.lowColor, 1f)
        sprite.setVertexTransform(vertex0, m)
        sprite.setVertexTransform(vertex1, m)
        ColorTransforms.applyTransform(m, this.highColor, this.lowColor, 0f)
        sprite.setVertexTransform(vertex2, m)
        sprite.setVertexTransform(vertex3, m)
    }

    private fun updateVisibility() {
        val snapshot = model.momentModel
        val weather = snapshot.weather
        val sky = weather.sky
        val state = sky.clouds
        // Only these three states count as cloudy; any other value hides the clouds once no
        // transition keeps them shown.
        val isCloudy = state == "fair" || state == "partlyCloudy" || state == "mostlyCloudy"
        val stateNext = sky.cloudsNext
        // While the overcast transition runs, clouds stay visible if the next state has them
        var visible = true
        // Example: current state cloudless, next partlyCloudy, phase 0.5 gives a false condition
        // and clouds stay visible; at phase 1 visibility falls back to isCloudy, which is false.
        if (weather.sky.overcastTransitionPhase == 1f
            || stateNext != "fair" && stateNext != "partlyCloudy" && stateNext != "mostlyCloudy"
        ) {
            visible = isCloudy
        }
        container.visible = visible
        if (!visible) {
            phase = java.lang.Float.NaN
            return
        }
        // A new phase is taken only when none is set, so the layout stays the same while clouds
        // remain visible.
        if (phase.isNaN()) {
            val now = model.momentModel.timeMs
            // The phase is the mean of the two terms and stays fixed until the clouds are hidden
            // again.
            phase = (RandomUtils.minuteIntervalSeed(now, 15f) + TimeUtils.secondsOfDay(now) % 1000L / 1000) / 2
            refresh()
        } else {
            refresh()
        }
    }

    private fun updateColors() {
        highColor = model.skyColors.cloudColor()
        lowColor = model.haze.colorAt(4500f)

        // Only sprites currently in the container are recolored; sprites left out by layoutSprites
        // keep their old colors until they are placed again.
        val sprites = container.children
        val n = sprites.size
        for (i in 0 until n) {
            val sprite = container.getChildAt(i) as Sprite
            applyColors(sprite)
        }
    }

    /**
     * A full delta, or a sky delta with all or weather set, recomputes visibility; a light-only
     * change keeps the layout and only calls refresh.
     */
    override fun onSkyChanged(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        val skyDelta = delta.contextDelta
        if (delta.all) {
            updateVisibility()
            return
        }
        if (skyDelta == null) return
        if (skyDelta.all || skyDelta.weather) {
            updateVisibility()
        } else if (skyDelta.light) {
            refresh()
        }
    }

    /**
     * Clears the container and places sprites left to right, so the same seed gives the same
     * arrangement. With r a value from the random source, each sprite gets scale 1 + 0.4r, a
     * possible flip on each axis, and a tilt of (20r - 10) degrees. Placement stops as soon as x
     * passes the layer width, so a narrow layer holds fewer sprites.
     */
    fun layoutSprites(seed: Float) {
        container.removeChildren()
        val random = LinearCongruentialRandom(seed)
        val sprites = this.getSpriteArray()
        val n = sprites.size
        val spritePool = ShufflingPool(n, n, n, seed)
        var x = 0f
        for (i in 0 until n) {
            val index = spritePool.next()
            val sprite = sprites[index]
            val s = (1 + random.next() * 0.4).toFloat()
            sprite.scaleX = s
            sprite.scaleY = s
            val isMirrorX = random.next() > 0.5f
            val isMirrorY = random.next() > 0.5f
            if (isMirrorX) {
                sprite.scaleX = -sprite.scaleX
            }
            if (isMirrorY) {
                sprite.scaleY = -sprite.scaleY
            }
            sprite.rotation = ((random.next() * 20 - 10) * PI / 180).toFloat()
            // The gap before a sprite is (r - 0.2) sprite widths, so an r below 0.2 makes it
            // overlap the previous sprite.
            x += ((random.next() - 0.2) * sprite.width).toFloat()
            if (x > this.width) {
                break
            }
            sprite.x = x + sprite.width / 2
            // With the centered pivot, the sprite's bottom sits 20 to 60 units above the layer's
            // bottom edge, e.g. r = 0.5 gives 40.
            val y = (-20 - random.next() * 40)
            sprite.y = this.height - sprite.height / 2 + y
            container.addChild(sprite)
            // Moves x past this sprite so the next gap is measured from its right edge.
            x += sprite.width
            if (x > this.width) {
                break
            }
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        // Hiding changes nothing here; becoming visible re-evaluates the cloud state.
        if (!visible) return
        updateVisibility()
    }

    override fun doUpdate() {
        this.layoutSprites(phase)
        this.updateColors()
        // Maps maxAlpha 0..1 onto 0.2..1, e.g. 0.5 gives 0.6.
        container.alpha = 0.8f * skyInfo.maxAlpha() + .2f
    }
}
