/*
 * Keeps a temperature-dependent number of Yacht children sailing during daylight. A FireMonitor
 * built in onStart fires "wake" at the sunrise minute and "sleep" one minute after sunset. Attach,
 * each day change and each schedule event recompute the wake state and the target count, and any
 * change clears every yacht and spawns a full batch. A CountdownTimer then adds one yacht per shot
 * while there are fewer children than the target, with a delay that shrinks as the waves get
 * faster. onStart must run before doAttach, because doAttach requires sunSchedule.
 */
package layout

import app.thunder.TimeDelta
import landscape.LandscapePart
import math.RangeMapper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.CountdownTimer
import schedule.FireEvent
import schedule.FireMonitor
import time.TimeUtils
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

class YachtSpawner : LandscapePart() {
    /**
     * True only while the schedule state is "wake" and the target count is non-zero.
     */
    private var wakeOn = false

    /**
     * Target number of yachts; compared with children.size to decide whether to spawn more.
     */
    private var yachtCount = 0
    private var sunSchedule: FireMonitor? = null
    /**
     * The delay is replaced in restartSpawnTimer before each start.
     */
    private val spawnTimer = CountdownTimer(1000L, 1)

    val sea: Sea
        get() = parent as Sea

    val waveSpeed: Float
        get() {
        // A wind below 4 in magnitude is raised to ±4, keeping its sign (0 becomes -4). The result
        // is squared with its sign kept, then scaled: wind 2 gives 4*4*0.05 = 0.8, and wind -10
        // gives -5.
        var v = context.windSpeed
        if (abs(v) < 4) {
            v = if (v > 0) 4f else -4f
        }
        return v * abs(v) * 0.05f
    }

    fun onYachtRemoved(y: Yacht?) {
        y?.dispose2()
        // A replacement is spawned only while the count after disposal is still below the target.
        if (yachtCount > children.size) {
            createYacht()?.spawnBoat()
        }
    }

    override fun dispose() {
        sunSchedule?.dispose()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.day) {
            updateSunSchedule()
            updateState()
        }
    }

    override fun onStart() {
        sunSchedule = FireMonitor(context.timeline)
    }

    override fun onVisibilityChanged(value: Boolean) {
        restartSpawnTimer()
    }

    private fun randomYachtSlot(): Int {
        // Picks lane 2 with 20% chance, lane 1 with 40% and lane 0 with 40%.
        val r = Random.nextFloat()
        return when {
            r < 0.2f -> 2
            r < 0.6f -> 1
            else -> 0
        }
    }

    private fun createYacht(i: Int = -1): Yacht? {
        // -1 means a random lane.
        val x = if (i == -1) randomYachtSlot() else i
        val result = Yacht(x)
        addChild(result)
        // A yacht that has no sprite after being added is taken out again, so callers must handle
        // null.
        if (result.sprite == null) {
            removeChild(result)
            return null
        }
        return result
    }

    override fun doAttach() {
        updateSunSchedule()
        yachtCount = calcYachtCount()
        wakeOn = hasWakeNow()
        if (wakeOn) {
            spawnYachts()
        }
        checkNotNull(sunSchedule).event.add(scheduleListener)
        spawnTimer.event.add(spawnTimerListener)
        restartSpawnTimer()
    }

    override fun onDetachShallow() {
        // Detaching drops every yacht and stops the spawn timer.
        removeAllChildren()
        checkNotNull(sunSchedule).event.remove(scheduleListener)
        spawnTimer.event.remove(spawnTimerListener)
        spawnTimer.reset()
    }

    override fun matchesName(name: String): Boolean {
        // The name "q" spawns one extra yacht at once, without checking the target count.
        if (name == "q") {
            createYacht()?.spawnBoat()
            return true
        }
        return false
    }

    private fun calcYachtCount(): Int {
        val weather = context.weather
        var temperature: Float = weather.temperature.value
        // An unknown (NaN) temperature counts as 10; zero or below means no yachts.
        if (temperature.isNaN()) {
            temperature = 10.0f
        }
        if (temperature <= 0) return 0
        val count =
            RangeMapper.map(temperature, 1.0f, 30.0f, 1.0f, 7.0f).roundToInt()
        return if (!weather.sky.thunderstorm.have()) count else 0
    }

    private fun hasWakeNow(): Boolean {
        val sunSchedule = checkNotNull(sunSchedule)
        val state = sunSchedule.state
        return state == "wake" && yachtCount != 0
    }

    private fun spawnYachts() {
        var i = 0

        val n: Int = yachtCount
        while (i < n) {
            // Passing true scatters the initial batch along the lanes instead of having them enter
            // from the edges.
            createYacht()?.spawnBoat(true)
            i++
        }
    }

    private fun updateState() {
        var changed = false
        val wakeNow = hasWakeNow()
        if (wakeOn != wakeNow) {
            changed = true
            wakeOn = wakeNow
        }

        val countLive = calcYachtCount()
        if (yachtCount != countLive) {
            changed = true
            yachtCount = countLive
        }

        // Any change in wake state or count replaces the whole fleet and re-arms the timer.
        if (changed) {
            removeAllChildren()
            if (wakeOn) {
                spawnYachts()
            }
            restartSpawnTimer()
        }
    }

    private fun restartSpawnTimer() {
        // A true result implies yachtCount is greater than zero, so the division below has a
        // non-zero count.
        val mustStart = playing && wakeOn && yachtCount > children.size
        spawnTimer.reset()
        if (!mustStart) return
        val scale = vectorScale
        val waveSpeed = waveSpeed
        // delay = 50000 / (|waveSpeed*scale| * yachtCount) ms; for example, waveSpeed 0.8, scale 1
        // and 2 yachts give 31250 ms.
        var delay = (1f / abs(
            waveSpeed * scale
        ) * 50f * 1000f / yachtCount).toLong()
        spawnTimer.delay = delay
        spawnTimer.start()
        spawnTimer.resume()
    }

    private fun updateSunSchedule() {
        val sunRiseSet = context.model.sunRiseSetTime
        val sunrise = sunRiseSet.getSunriseTime()
        val sunset = sunRiseSet.getSunsetTime()
        val events = ArrayList<FireEvent>()
        // If either time is 0, the schedule gets no events.
        if (sunrise != 0L && sunset != 0L) {
            events += FireEvent(TimeUtils.toMinuteOfDay(sunset) + 1, "sleep")
            events += FireEvent(TimeUtils.toMinuteOfDay(sunrise), "wake")
        }
        checkNotNull(sunSchedule).setEvents(events)
    }

    private fun onSpawnTimer() {
        // The timer is re-armed after every spawn and stays stopped once the target is reached.
        createYacht()?.spawnBoat()
        restartSpawnTimer()
    }

    private fun onSchedule() {
        updateState()
    }

    private val spawnTimerListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onSpawnTimer()
        }
    }
    private val scheduleListener = object : EventListener<FireEvent> {
        override fun onEvent(value: FireEvent) {
            onSchedule()
        }
    }
}
