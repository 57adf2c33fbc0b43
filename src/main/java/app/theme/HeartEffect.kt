/*
 * Spawns heart bitmaps above the man that rise, grow and fade out, adding another one every 1500
 * ms of update time. begin() waits once for the armature holder's changed event if no armature
 * exists yet; start() then sets the base height, arms the timer and spawns the first heart.
 * update(dt) has to run each frame to move, scale and fade the hearts and to spawn the next one,
 * and it does nothing until start() has run. dispose() removes the pending listener and takes
 * every heart off the man's container.
 */
package app.theme

import services.AppServices
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import sampling.RandomUtils

class HeartEffect(private val man: Engineer) {
    private var baseY = 0f
    private var active = false
    private val hearts = ArrayList<Any>()
    private var timer = -1f
    /**
     * Rise per millisecond of dt; with a vector scale of 1 a heart climbs 0.015 units per ms,
     * which is 15 units per second.
     */
    private var riseSpeed = man.landscapeVectorScale * 0.01f * 1.5f
    private var fadeGrowth = 5E-5f
    private val timerListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            this@HeartEffect.start()
        }
    }

    fun begin() {
        val armatureHolder = man.armatureHolder
        if (armatureHolder.getArmature() != null) {
            start()
            return
        }
        armatureHolder.getChangedEvent().addOnce(timerListener)
    }

    private fun start() {
        baseY = -30f * man.landscapeVectorScale
        active = true
        resetTimer()
        spawnHeart()
    }

    private fun resetTimer() {
        timer = 1500f
    }

    fun update(dt: Long) {
        if (!active) return

        val vs = man.landscapeVectorScale
        var index = 0
        while (index < hearts.size) {
            val heart = hearts[index] as DisplayObject
            heart.y -= riseSpeed * dt
            val scale = heart.scaleX + dt * fadeGrowth
            heart.scaleX = scale
            heart.scaleY = scale

            // Alpha falls linearly over 20 * vs above fadeStart. With vs 1, baseY is -30 and
            // fadeStart is -70, so a heart at y -80 gets (20 - 10) / 20 = 0.5; above -90 alpha
            // goes negative and the heart is removed.
            val fadeStart = baseY - 40f * vs
            var alpha = if (heart.y < fadeStart) {
                val fadeRange = 20f * vs
                (fadeRange - (fadeStart - heart.y)) / fadeRange
            } else {
                1f
            }
            if (alpha < 0f) {
                alpha = 0f
                hearts.removeAt(index)
                // Step back so that the element shifted into this slot is not skipped after
                // index++.
                index--
                man.container.removeChild(heart)
            }
            heart.alpha = alpha
            index++
        }

        if (timer == -1f) return

        timer -= dt.toFloat()
        if (timer < 0f) {
            spawnHeart()
            timer = -1f
            resetTimer()
        }
    }

    private fun spawnHeart() {
        val vs = man.landscapeVectorScale
        val tree = AppServices.instance.screen().renderer().spriteTree ?: error("Required value was null.")
        val heartBitmap = tree.getDisplayObject("Heart") as Bitmap2
        heartBitmap.pivotX = heartBitmap.width / 2f
        val scale = 0.8f * vs
        heartBitmap.scaleX = scale
        heartBitmap.scaleY = scale
        man.container.addChild(heartBitmap)
        hearts.add(heartBitmap)

        heartBitmap.alpha = RandomUtils.randomRange(0.5f, 1f)
        heartBitmap.x = RandomUtils.randomRange(-4f, 4f) * vs
        heartBitmap.y = baseY - 4f * vs
    }

    fun dispose() {
        man.armatureHolder.getChangedEvent().remove(timerListener)
        active = false
        for (heart in hearts) {
            man.container.removeChild(heart as DisplayObject)
        }
        hearts.clear()
    }
}
