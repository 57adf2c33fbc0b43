/*
 * Builds the moon from three centered layers: a back bitmap, a body bitmap showing phase frame 15,
 * and a shadow clip holding all 16 phase frames at 1.1 scale. MoonBox drives it through showPhase,
 * rotateShadow, setTint and the color transform on bodyView. setTint colors only the back and the
 * shadow, so the body keeps its own transform. In debug mode the sprite is interactive, and a
 * ticker keeps stepping through the phases while it is on the display list.
 */
package app.sky

import f7.Format
import i6.Ticker
import core.DebugFlags
import rs.lib.mp.pixi.Bitmap2 as Bitmap
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

class MoonSprite(atlas: TextureAtlas): DisplayContainer() {
    private val shadow: MovieClip
    private val body: Bitmap
    private val back: Bitmap
    private var phase = 0f
    private val ticker = Ticker()
    private val listener: Ticker.Listener

    init {
        name = "Moon"
        if (DebugFlags.enabled) {
            setInteractive(true)
        }
        val phases = ArrayList<TextureRegion>()
        // Sixteen textures, moon_phase_ plus the padded index 0 to 15, are loaded; construction
        // throws if any one is missing.
        for (i in 0..15) {
            val phaseName = "moon_phase_" + Format.pad(i)
            val r = atlas.findSubTexture(phaseName) ?: error("Required value was null.")
            phases.add(r)
        }
        back = Bitmap(atlas.findSubTexture("moon_back"))
        back.name = "back"
        back.pivotX = back.width / 2f
        back.pivotY = back.height / 2f
        addChild(back)


        // The body always shows the last phase frame; only the shadow's frame changes.
        body = Bitmap(phases[15])
        body.name = "body"
        body.pivotX = body.width / 2f
        body.pivotY = body.height / 2f
        body.filtering = 1
        addChild(body)

        // The shadow clip gets all 16 frames, so showPhase must pick a frame from 0 to 15.
        shadow = MovieClip(phases.toTypedArray())
        shadow.name = "shadow"
        shadow.pivotX = shadow.width / 2f
        shadow.pivotY = shadow.height / 2f
        shadow.color = 0xffffff
        shadow.setScale(1.1f)
        addChild(shadow)

        // Debug mode: cycles through all the phases
        listener = object: Ticker.Listener {
            override fun onEvent(e: RsEvent) {
                // Each tick adds 0.05 and wraps to 0 once the value passes 1.02, covering the
                // whole range of showPhase.
                phase += 0.05f
                if (phase > 1.02) {
                    phase = 0f
                }
                showPhase(phase)
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        // The ticker runs only between doAdded and doRemoved, and only when debug flags are on.
        if (DebugFlags.enabled) ticker.start(this, listener)
    }

    override fun doRemoved() {
        super.doRemoved()
        if (DebugFlags.enabled) ticker.stop()
    }

    /**
     * Lets MoonBox set the color transform on the body bitmap.
     */
    val bodyView: Bitmap
        get() = body

    fun setTint(color: Int) {
        back.color = color
        shadow.color = color
    }


    fun showPhase(value: Float) {
        var visible = true
        //phase is [0, 1];
        //it is mapped with brightness
        //[0, 1] -> [16, 0] -> [15, 0]

        var phase = ((1 - value) * 17).toInt() - 1
        // For example, value 0 gives 16 and is clamped to 15, and value 0.5 gives 8 - 1 = 7.
        if (phase == 16) phase--
        if (phase < 0) {
            // Value 1 gives -1; above 0.95 the shadow is hidden, otherwise it falls back to frame
            // 0.
            if (value > 0.95) visible = false
            phase = 0
        }
        // A hidden shadow keeps its previous frame, because gotoFrame is skipped.
        shadow.visible = visible

        if (visible) {
            shadow.gotoFrame(phase)
        }

    }

    /**
     * Takes radians from MoonBox and turns only the shadow, leaving the back and the body as they
     * are.
     */
    fun rotateShadow(angle: Float) {
        shadow.rotation = angle
    }

    companion object {
    }
}
