/*
 * Emits puff smoke during three randomly timed fire windows a day, and also whenever it is forced
 * on. onStart builds the FireMonitor over the schedule and the PuffSmoke, so it must run before
 * attach. Attach adds the smoke to the container and listens for monitor changes. Weather updates
 * pass temperature and wind to the smoke and retint it, light updates only retint, and each state
 * change ends in updateSmokePlay.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import core.DebugFlags
import landscape.LandscapePart
import landscape.LandscapeView
import particles.PuffSmoke
import rs.lib.mp.event.EventListener
import schedule.FireEvent
import schedule.FireMonitor
import sampling.RandomUtils

class SmokeEffect(installZ: Float, landscapePartName: String = "smoke"): LandscapePart(landscapePartName) {
    private var posX = 0f
    private var posY = 0f
    lateinit var smoke: PuffSmoke
    private lateinit var fireMonitor: FireMonitor
    private lateinit var events: List<FireEvent>

    init {
        appliedPseudoZ = installZ
    }

    /**
     * Scheduled smoke needs both play and a monitor state of "on". forceOn or the debug flag turns
     * it on even when the part is not playing.
     */
    private fun isSmokeActive(): Boolean {
        if (isPlaying()) {
            if (fireMonitor.getState() == "on") {
                return true
            }
        }
        return forceOn || DebugFlags.forceSmoke
    }

    /**
     * Builds morning, day and evening on/off pairs. Each end is drawn from a range that begins
     * half an hour after that pair's drawn start.
     */
    private fun createEvents() {
        val list = ArrayList<FireEvent>()

        // morning
        val msM = RandomUtils.interpolate(7f, 9f)
        val toM = RandomUtils.interpolate(msM + 0.5f, 10f)
        list.add(FireEvent(msM, "on"))
        list.add(FireEvent(toM, "off"))

        // day
        val msD = RandomUtils.interpolate(13f, 15f)
        val toD = RandomUtils.interpolate(msD + 0.5f, 16f)
        list.add(FireEvent(msD, "on"))
        list.add(FireEvent(toD, "off"))

        // evening
        val msE = RandomUtils.interpolate(17f, 21f)
        val toE = RandomUtils.interpolate(0.5f + msE, 23f)
        list.add(FireEvent(msE, "on"))
        list.add(FireEvent(toE, "off"))

        events = list
    }

    /**
     * Falls back to wind 0 and temperature 10 when the values are NaN, and forceOn forces −20.
     * Wind is passed on only when it differs from the smoke's current wind.
     */
    private fun updateTemperature() {
        var wind = context.getWeather().wind.speed.getValue()
        if (java.lang.Float.isNaN(wind)) wind = 0f
        var tmpr = 10.0f
        val mw = context.getWeather()
        val temperature = mw.temperature.getValue()
        if (!java.lang.Float.isNaN(temperature)) {
            tmpr = temperature
        }
        if (forceOn) {
            tmpr = -20.0f
        }
        smoke.setTemperature(tmpr)
        updateColorTransform()
        if (smoke.getWind() != wind) {
            smoke.setWind(wind)
        }
        updateSmokePlay()
    }

    private fun updateColorTransform() {
        val ct = smoke.requestColorTransform()
        context.computeColorTransform(ct, appliedPseudoZ)
        smoke.applyColorTransform()
    }

    private fun updateSmokePlay() {
        val b = isSmokeActive()
        // Returns when the running state already matches, so emission is started or stopped only
        // on a change.
        if (smoke.isRunning() == b) return
        if (!b) {
            smoke.stopEmitting()
        }
        if (b) {
            smoke.startEmitting()
        }
        smoke.setPlay(b)
    }

    override fun onDisposed() {
        // fireMonitor and smoke are only set in onStart, so a part disposed before it starts has
        // nothing to release.
        if (!::fireMonitor.isInitialized) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.weather) {
            updateTemperature()
        } else if (delta.light) {
            updateColorTransform()
        }
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        updateSmokePlay()
    }

    override fun onStart() {
        // The schedule is drawn once per instance and reused if the part starts again.
        if (!::events.isInitialized) {
            createEvents()
        }
        val monitor = FireMonitor()
        fireMonitor = monitor
        monitor.setEvents(events)
        fireMonitor.setMoment(context)
        val textureAtlas = stage.requireTextureAtlas
        val region = textureAtlas.getSubTextures("Puff2")
        val smoke = PuffSmoke(region)
        smoke.autoPlay = false
        val scale = getGlobalScale()
        smoke.setX(posX * scale)
        smoke.setY(posY * scale)
        this.smoke = smoke
    }

    override fun onAttachShallow() {
        getContainer().addChild(smoke)
        fireMonitor.changeEvent.add(monitorListener)
        updateTemperature()
    }

    override fun onDetachShallow() {
        getContainer().removeChild(smoke)
        fireMonitor.changeEvent.remove(monitorListener)
    }

    private val monitorListener: EventListener<FireEvent> = object : EventListener<FireEvent> {
        override fun onEvent(value: FireEvent) {
            updateSmokePlay()
        }
    }

    fun setPosition2(x: Float, y: Float) {
        posX = x
        posY = y
        // Before attach only the stored position applies; onStart later scales it by global scale,
        // and this path scales it the same way.
        if (attached) {
            val scale = getGlobalScale()
            smoke.setX(x * scale)
            smoke.setY(y * scale)
        }
    }

    companion object {
        /**
         * Shared by all instances; while true it keeps smoke on and sets the temperature to −20.
         */
        private var forceOn = false

        /**
         * addSmoke and attach are aliases of this method. In a simplified landscape view, no smoke
         * is added.
         */
        fun spawn(parent: LandscapePart, x: Float, y: Float, pseudoZ: Float) {
            if (LandscapeView.isSimplified()) return
            val smoke = SmokeEffect(pseudoZ)
            smoke.setPosition2(x, y)
            parent.addChild2(smoke)
        }

        fun addSmoke(parent: LandscapePart, x: Float, y: Float, pseudoZ: Float) = spawn(parent, x, y, pseudoZ)

        fun attach(parent: LandscapePart, x: Float, y: Float, pseudoZ: Float) = spawn(parent, x, y, pseudoZ)

        /** The smoke maker (this companion), for callers that reach it as an instance. */
        val instance: Companion
            get() = this
    }
}
