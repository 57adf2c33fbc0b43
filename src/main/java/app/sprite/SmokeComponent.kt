/*
 * Shows a puff of smoke over the landscape that turns on and off at fixed moments and follows wind
 * and light. onStart creates the FireMonitor and PuffSmoke, so it has to run before
 * onAttachShallow, which adds the smoke to the container and subscribes to fire events. Fire
 * events, weather updates and visibility changes all end in updatePlayState, which either fades
 * the smoke or starts and stops it at once, depending on playPending.
 */
package app.sprite

import landscape.LandscapePart
import schedule.FireEvent
import schedule.FireMonitor
import particles.PuffSmoke
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import app.thunder.TimeDelta
import services.AppServices

/**
 * Smoke moments:
 * 0.5: start smoke
 * 3: fade out smoke
 * 6: start smoke
 * 7: fade out smoke
 * 8: start smoke
 * 13: fade out smoke
 * 14: start smoke
 * 20: fade out smoke
 * 21: start smoke
 */
internal class SmokeComponent: LandscapePart("smoke_mc") {
    companion object {
        /**
         * Used both as this part's own scale and as the distance given to the context's colour
         * transform, the same value as the last mountain height.
         */
        private var distance = 7000f
    }

    private lateinit var smoke: PuffSmoke
    private lateinit var fireMonitor: FireMonitor
    /**
     * Set by a fire event while the timer runs, so that switch is a fade; a full or weather update
     * clears it, so that switch is immediate.
     */
    private var playPending = false

    init {
        ownScale = distance
    }

    override fun onDisposed() {
        // Teardown runs only for what was created, since the monitor and smoke are created in onStart.
        if (!this::fireMonitor.isInitialized) return
        fireMonitor.dispose()
        if (this::smoke.isInitialized) smoke.dispose()
    }

    override fun onUpdate(delta: TimeDelta) {
        // A full or weather update cancels any pending fade and reapplies wind, play state and
        // tint; a light-only change only reapplies the tint.
        if (delta.all || delta.weather) {
            playPending = false
            updateSmoke()
        } else if (delta.light) {
            applyColorTransform()
        }
    }

    override fun onVisibilityChanged(value: Boolean) {
        // control playing
        updatePlayState()
    }

    override fun onStart() {
        fireMonitor = FireMonitor()
        // updatePlayState plays only while state() equals "ok", so the moments tagged "ok" turn
        // the smoke on and the others, per the class comment, fade it out.
        fireMonitor.setEvents(arrayListOf(
            FireEvent(0.5f, "ok"),
            FireEvent(3f, ""),
            FireEvent(6f, "ok"),
            FireEvent(7f, ""),
            FireEvent(8f, "ok"),
            FireEvent(13f, ""),
            FireEvent(14f, "ok"),
            FireEvent(20f, ""),
            FireEvent(21f, "ok"),
            ))
        fireMonitor.setMoment(context.model.moment)

        val spriteTree = checkNotNull(AppServices.instance.resources().commons().spriteTree)
        val scale = this.globalScale
        smoke = PuffSmoke(spriteTree.findTexture("Puff2"))
        // Position and scale are multiplied by globalScale, so they are in this part's unscaled
        // units; e.g. with globalScale 2 the smoke sits at x 2190, y 70 with scale 1.5.
        smoke.x = 1095f * this.globalScale
        smoke.y = 35f * this.globalScale
        smoke.scaleX = scale * 0.75f
        smoke.scaleY = scale * 0.75f
        smoke.setStartDelay(0f)
    }

    override fun onAttachShallow() {
        getContainer().addChild(smoke)
        fireMonitor.onFireEvent.add(fireListener)
        updateSmoke()
    }

    override fun onDetachShallow() {
        getContainer().removeChild(smoke)
        fireMonitor.onFireEvent.remove(fireListener)
    }

    private val fireListener = object : EventListener<Any?> {

        fun onFire(e: FireEvent) {
            // A stopped timer leaves playPending false, so the change is an immediate start or
            // stop instead of a fade.
            playPending = context.timer.isRunning()
            updatePlayState()
        }

        override fun onEvent(e: Any?) {
            onFire(e as FireEvent)
        }
    }

    private fun updateSmoke() {
        var windSpeed: Float = context.windSpeed()
        // NaN wind is replaced by 0 so the smoke always gets a number; when the speed really
        // changes, an active puff is restarted so it runs with the new speed.
        if (windSpeed.isNaN()) {
            windSpeed = 0f
        }
        if (smoke.windSpeed != windSpeed) {
            smoke.windSpeed = windSpeed
            if (smoke.isActive()) {
                smoke.stop()
                smoke.start()
            }
        }
        updatePlayState()
        applyColorTransform()
    }

    private fun applyColorTransform() {
        val ps = (smoke as DisplayObject).requestColorTransform()
        context.updateColorTransform(ps, distance)
        (smoke as DisplayObject).applyColorTransform()
    }

    private fun updatePlayState() {
        val play = (isPlaying() && fireMonitor.state() == "ok")
        // Nothing happens when the smoke already matches; otherwise a pending fire event fades in
        // or out and returns without setPlay, while any other caller starts or stops at once and
        // records it with setPlay.
        if (smoke.isActive() == play) return
        if (playPending) {
            if (play) {
                smoke.fadeIn()
            } else {
                smoke.fadeOut()
            }
            return
        }
        if (play) {
            smoke.start()
        } else {
            smoke.stop()
        }
        smoke.setPlay(play)
    }


}
