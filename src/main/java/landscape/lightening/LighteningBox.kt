/*
 * Shows lightning bitmaps in a sky part, driven by thunder bolt events from the context. The first
 * bolt start loads a texture atlas; once it has loaded without error, each flash start picks the
 * next frame, places a bolt bitmap across the width by the bolt's position and maps it by the
 * bolt's uin, and each flash end removes it again. Listeners are attached only while the part is
 * on stage, and doLayout scales every shown bolt to the part's height.
 */
package landscape.lightening

import core.Logger
import random.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoader
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import skyview.Sky
import skyview.SkyPart
import text.StringUtil
import lightning.BoltEvent as ThunderboltEvent

class LighteningBox(sky: Sky) : SkyPart(sky) {
    /**
     * Only the first bolt start begins loading; later ones find a loader and do nothing.
     */
    private val loadListener = object : EventListener<ThunderboltEvent?> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasLoader == null) {
                startLoading()
            }
        }
    }
    private val flashStartListener = object : EventListener<ThunderboltEvent?> {
        override fun onEvent(value: ThunderboltEvent?) {
            // Flashes before loading has begun, while it runs, or after it failed show nothing, so
            // atlas is read only once it is set.
            if (atlasLoader == null) return
            val event = value as ThunderboltEvent
            val bolt = event.bolt
            val loader = checkNotNull(atlasLoader)
            if (loader.isRunning) return
            if (loader.error != null) return
            // formatInt receives lighteningIndex + 1, and the index wraps from 7 back to 1, so the
            // values 2 to 7 cycle.
            val frame = atlas.findSubTexture("lightening_" + StringUtil.formatInt(lighteningIndex + 1))
            val body = Bitmap2(frame)
            lighteningIndex++
            if (lighteningIndex == 7) {
                lighteningIndex = 1
            }
            val lightening = LighteningBolt(body)
            // A uin already present is logged, then overwritten in the map.
            if (boltToLightening[bolt.getUin()] != null) {
                Logger.log("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            }
            boltToLightening[bolt.getUin()] = lightening
            addChild(lightening)
            // Position -1 to 1 maps the bitmap's centre from 0 to width: width 400, position 0 and
            // body width 40 give x = 180.
            lightening.x = width * (bolt.position + 1) / 2 - body.width / 2

            invalidate()
        }
    }
    private val flashFinishListener = object : EventListener<ThunderboltEvent?> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasLoader == null) return
            val event = value as ThunderboltEvent
            val bolt = event.bolt
            // A flash end with no mapped bitmap, such as one whose start was skipped while
            // loading, is ignored.
            val ln = boltToLightening[bolt.getUin()]
            if (ln == null) {
                return
            }
            if (ln.parent != null) {
                removeChild(ln)
            } else {
                Logger.log("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getUin())
            }
            boltToLightening.remove(bolt.getUin())
        }
    }

    private val boltEventListener = object : EventListener<ThunderboltEvent?> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasLoader == null) return
        }
    }
    private lateinit var atlas: TextureAtlas
    private var atlasLoader: TextureAtlasLoader? = null

    private val loadCallback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val loader = checkNotNull(atlasLoader)
            // On error atlas stays uninitialised, and flash starts keep returning early because
            // loader.error is set.
            if (loader.error != null) {
                Logger.log("LighteningBox texture load error...\n" + loader.error)
            } else {
                atlas = loader.atlas
            }
        }
    }
    private val boltToLightening = HashMap<Int, LighteningBolt>()
    private var lighteningIndex = 1

    /**
     * Call only after hasAtlas returns true, since atlas is lateinit and this does no load check.
     */
    fun createLightening(i: Int): LighteningBolt {
        val frame = atlas.findSubTexture("lightening_" + StringUtil.formatInt(i))
        val body = Bitmap2(frame)
        return LighteningBolt(body)
    }

    fun hasAtlas(): Boolean {
        return ::atlas.isInitialized
    }

    /**
     * Returns the existing loader if there is one, so loading starts once; requires the part to be
     * on a stage for its renderer.
     */
    fun startLoading(): TextureAtlasLoader {
        val result = atlasLoader
        if (result != null) return result
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        val task = TextureAtlasLoader(renderer, "landscape/sky/lightening", 2)
        atlasLoader = task
        task.onFinishCallback = loadCallback
        task.start()
        return task
    }

    override fun doStageChange( value: Boolean) {
        val model = context
        val events = model.thunder
        if (value) {
            events.boltStartEvent.addListener(loadListener)
            events.boltFlashStartEvent.addListener(flashStartListener)
            events.boltFlashEndEvent.addListener(flashFinishListener)
            events.boltFinishEvent.addListener(boltEventListener)
            // Bitmaps left from an earlier stage visit are detached, and their map entries are
            // dropped.
            for (name in boltToLightening.keys) {
                val ln = checkNotNull(boltToLightening[name])
                if (ln.parent != null) {
                    removeChild(ln)
                }
            }
            boltToLightening.clear()
        } else {
            events.boltStartEvent.removeListener(loadListener)
            events.boltFlashStartEvent.removeListener(flashStartListener)
            events.boltFlashEndEvent.removeListener(flashFinishListener)
            events.boltFinishEvent.removeListener(boltEventListener)
        }
    }

    override fun doLayout() {
        for (name in boltToLightening.keys) {
            val ln = checkNotNull(boltToLightening[name])
            // Bolts span the height plus 5%: height 200 and a 100 px body give 2.1; about 40% of
            // the time a random nextFloat()/2 is taken off, and the x scale follows y.
            var scaleY = (height + height*.05f)/ln.body.height
            if (Random2.nextFloat() < .4f) {
                scaleY -= Random2.nextFloat()/2;
            }
            val scaleX = scaleY
            ln.scaleX = scaleX
            ln.scaleY = scaleY
            // Raised by a tenth of the unscaled body height.
            ln.y = - ln.body.height * .1f
        }
    }

    companion object {
    }
}
