package garland

import app.thunder.TimeDelta
import color.ColorTransforms
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

/**
 * A garland of bulbs (the children of the sprite at [path]) hung for the winter: shown in winter
 * only, its bulbs glow while the lamps are on. In [MODE_STATIC] they all glow; in [MODE_BLINK]
 * every [period] ms each bulb is redrawn with [chance], lit with probability [ratio], while the
 * landscape plays. [intensity] is the glow's strength, [variant] its colours (0 coloured, 1 warm).
 */
class GarlandTownhallHouse(path: String) : LandscapePart(path) {
    private var mode = MODE_STATIC
    var ratio = 1f
    var period = 1000
    var chance = 1f
    var intensity = 1f
    private var variant = 0
    private var elapsed = 0L
    private val lit = HashMap<DisplayObject, Boolean>()

    private val tickListener = EventListener<Long> { dt ->
        if (mode != MODE_BLINK || !isPlaying()) return@EventListener
        elapsed += dt
        if (elapsed < period) return@EventListener
        elapsed %= period.toLong().coerceAtLeast(1L)
        for (b in bulbs()) if (Random.nextFloat() < chance) lit[b] = Random.nextFloat() < ratio
        updateBulbs()
    }

    fun setMode(value: Int) {
        mode = value
        if (attached) updateBulbs()
    }

    fun setVariant(value: Int) {
        variant = value
    }

    fun setDistance(meters: Float) {
        appliedPseudoZ = meters
    }

    private fun bulbs(): List<DisplayObject> {
        val ob = sprite ?: return emptyList()
        return if (ob is DisplayContainer) ob.children else listOf(ob)
    }

    override fun onAttachShallow() {
        stage.ticker.onTick.add(tickListener)
        updateBulbs()
    }

    override fun onDetachShallow() {
        stage.ticker.onTick.remove(tickListener)
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light || delta.season) updateBulbs()
    }

    private fun updateBulbs() {
        val ob = sprite ?: return
        ob.visible = context.season == "winter"
        val lampOn = context.light.isLampOn()
        bulbs().forEachIndexed { i, b ->
            val on = lampOn && (mode != MODE_BLINK || lit.getOrPut(b) { Random.nextFloat() < ratio })
            val ct = b.requestColorTransform()
            context.computeColorTransform(ct, appliedPseudoZ, if (on) "light" else "ground")
            if (on) {
                val rgb = if (variant == 1) WARM else ColorTransforms.PALETTE[i % 4]
                for (c in 0 until 3) ct[c] *= 1f - intensity + intensity * ((rgb shr (16 - 8 * c) and 0xff) / 255f)
            }
            b.applyColorTransform()
        }
    }

    companion object {
        const val MODE_STATIC = 2
        const val MODE_BLINK = 4
        private const val WARM = 0xffd890
    }
}
