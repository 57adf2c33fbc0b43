/*
 * Runs a cafe scene: its chairs, tables, vases, crowd level and a lit window animation. A listener
 * on the context's onChange does two things: it pushes the day and night levels to the lighting
 * target when the light changes, and it fires changeEvent only when the daylight result flips.
 * dispose or unregisterListener must be called to detach that listener. Chairs are registered with
 * welriVex as they are added. pickChair picks from them using occupant, while releaseChairs clears
 * only the busy flags.
 */
package app.welrivex.cafe

import app.thunder.TimeDelta
import util.FloatRange
import core.Logger
import curve.Curve
import curve.CurvePoint
import curve.Curve as PointCurve
import doors.WindowAnimation
import random.Random2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import welrivex.WelriVex
import util.RangeUtils
import yo.lib.mp.model.location.moment.MomentModel

class CafeManager(private val welriVex: WelriVex) {
    var containerName: String? = null
    @JvmField
    var changeEvent: Signal<Unit>
    private var lightingTarget: WindowAnimation? = null
    @JvmField
    var timer = FloatRange(30000f, 60000f);
    /**
     * These two values serve both as the bounds of the daylight hour check and as the levels set
     * on the lighting target.
     */
    private var dayLevel = 9f
    private var nightLevel = 1f
    private val tables = ArrayList<CafeTable>()
    private val chairs = ArrayList<CafeChairLocation>()
    private val lightListener: EventListener<DeltaEvent>
    var isDaylight: Boolean
        private set

    init {
        changeEvent = Signal()
        lightListener = EventListener<DeltaEvent> { e ->
            val delta = (e as DeltaEvent).delta as TimeDelta
            if ((delta).lightChanged) {
                applyLighting()
            }
            val daylight = computeDaylight()
            if (this@CafeManager.isDaylight != daylight) {
                this@CafeManager.isDaylight = daylight
                this@CafeManager.changeEvent.dispatch(null)
            }
        }
        welriVex.getContext().onChange.addListener(lightListener)
        // Set once here without dispatching, so changeEvent reports only later changes.
        isDaylight = computeDaylight()
    }

    fun addChair(chair: CafeChairLocation) {
        chairs.add(chair)
        welriVex.registerLocation(chair)
    }

    fun addTable(table: CafeTable) {
        tables.add(table)
    }

    /**
     * Only hides vases and never shows one again. In "winter" and "naked" seasons every vase is
     * hidden, and in other seasons each table's vase is hidden with 10% chance.
     */
    fun updateVases() {
        var container = welriVex.getContainer()
        val containerName = containerName
        if (containerName != null) {
            // When containerName is set, table lookups look inside this named child instead of the
            // whole container.
            container = container.getChildByName(containerName) as DisplayContainer
        }
        val seasonId = welriVex.getContext().getSeasonInfo().getSeasonId()
        val hasFlowers = (seasonId != "winter" && seasonId != "naked")
        for (table in tables) {
            var tableContainer = container.getChildByName(table.tableName) as DisplayContainer
            val vase = tableContainer.getChildByName("vase")
            if (!hasFlowers || Random2.Default.nextFloat() < 0.1) {
                vase.setVisible(false)
            }
        }
    }

    fun releaseChairs() {
        for (chair in chairs) {
            chair.setBusy(false)
        }
    }

    fun unregisterListener() {
        this.welriVex.getContext().onChange.removeListener(this.lightListener)
    }

    /** Stops following the landscape's light and lets the lit room go. */
    fun dispose() {
        unregisterListener()
        lightingTarget = null
    }

    private fun countOccupiedChairs(): Int {
        var quant = 0
        val n = this.chairs.size
        for (i in 0 until n) {
            val chair = this.chairs[i]
            if (chair.occupant != null) {
                quant++
            }
        }
        return quant
    }

    fun getChairCount() = this.chairs.size

    fun getChairsSubset(): Array<CafeChairLocation> {
        // Needs at least three chairs, or it throws IndexOutOfBoundsException.
        return arrayOf(this.chairs[1], this.chairs[2])
    }

    fun getChairs() = chairs

    /** The chairs, as the street reads them: seat.man is who sits there. */
    val seats: List<CafeChairLocation>
        get() = chairs

    private fun computeDaylight(): Boolean {
        val local = welriVex.getContext()
        val hour = local.moment.getLocalRealHour()
        // Passes the local real hour with dayLevel 9 and nightLevel 1 as the range bounds.
        return RangeUtils.isInWrappedRange(hour, dayLevel, nightLevel)
    }

    fun getCurveLevel(): Float {
        var curve: Curve = cafeWeekdayCurve
        val welriVex = welriVex
        var momentModel: MomentModel = welriVex.getContext().momentModel
        // Weekday 0 picks the Sunday curve, 5 the Friday curve, 6 the Saturday curve, and any
        // other value the weekday curve. On a weekday, for example, the points at 13 and 15 both
        // hold 0.7.
        when (momentModel.day.getWeekDay()) {
            0 -> curve = cafeSundayCurve
            5 -> curve = cafeFridayCurve
            6 -> curve = cafeSaturdayCurve
        }
        return curve.get(momentModel.moment.getLocalRealHour()) as Float
    }

    fun isOutdoorWeatherOk(): Boolean {
        val weather = welriVex.getContext().getWeather()
        val feelsLikeTemperature = weather.feelsLikeTemperature
        val temperature = feelsLikeTemperature.safeValue
        val precipitation = weather.sky.precipitation
        // -5 with no rain or hail gives true, and -6 gives false.
        return !precipitation.isRain && !precipitation.isHail && temperature >= -5
    }

    fun pickChair(getEmpty: Boolean): CafeChairLocation? {
        if (!getEmpty) {
            // Picks any chair, free or not. An empty list throws here, because index 0 does not
            // exist.
            var i = (chairs.size* Random2.Default.nextFloat()).toInt()
            return chairs[i]
        }
        var reserved = countOccupiedChairs()
        var empty = this.chairs.size - reserved
        if (empty == 0) {
            return null
        }
        // Picks the n-th free chair. Example: 5 chairs with 2 occupied leaves 3 free, and a random
        // 0.7 gives int(2.1) = 2, so the third free chair in list order is returned.
        empty = (empty* Random2.Default.nextFloat()).toInt()
        var n = this.chairs.size
        for (i in 0 until n) {
            val chair = this.chairs[i]
            if (chair.occupant != null) {
                continue
            }
            if (empty == 0) {
                return chair
            }
            --empty
        }

        Logger.warn("randomiseChair(), unexpected code reach")
        return null
    }

    private fun applyLighting() {
        // Guards applyLightingValues, which throws when no target is set.
        if (lightingTarget != null) {
            applyLightingValues()
        }
    }

    private fun applyLightingValues() {
        val target = this.lightingTarget ?: throw IllegalStateException("Required value was null.")
        target.nightLevel = nightLevel
        target.dayLevel = dayLevel
    }

    fun setLightingTarget(v: WindowAnimation) {
        // The same instance is skipped, and a new one gets the current levels at once.
        if (this.lightingTarget == v) return
        this.lightingTarget = v
        applyLightingValues()
    }

    companion object {
        private val CL_NO = 0f
        private val CL_LITTLE = 0.2f
        private val CL_MEDIUM = 0.5f
        private val CL_LARGE = 0.7f
        private val CL_FULL = 1f

        private val cafeWeekdayCurve = PointCurve(arrayOf(
            CurvePoint(0f, CL_NO),
            CurvePoint(7f, CL_NO),
            CurvePoint(8f, CL_LITTLE),
            CurvePoint(12f, CL_LITTLE),
            CurvePoint(13f, CL_LARGE),
            CurvePoint(15f, CL_LARGE),
            CurvePoint(16f, CL_LITTLE),
            CurvePoint(18f, CL_MEDIUM),
            CurvePoint(20f, CL_LARGE),
            CurvePoint(23f, CL_LITTLE)
        ))
        private val cafeFridayCurve = PointCurve(arrayOf(
            CurvePoint(2f, CL_NO),
            CurvePoint(8f, CL_LITTLE),
            CurvePoint(12f, CL_LITTLE),
            CurvePoint(13f, CL_LARGE),
            CurvePoint(15f, CL_LARGE),
            CurvePoint(16f, CL_LITTLE),
            CurvePoint(17f, CL_LITTLE),
            CurvePoint(18f, CL_LARGE),
            CurvePoint(20f, CL_FULL),
            CurvePoint(22f, CL_FULL),
            CurvePoint(23f, CL_MEDIUM),
        ))
        private val cafeSaturdayCurve = PointCurve(arrayOf(
            CurvePoint(2f, CL_NO),
            CurvePoint(7f, CL_NO),
            CurvePoint(8f, CL_LITTLE),
            CurvePoint(12f, CL_MEDIUM),
            CurvePoint(18f, CL_LARGE),
            CurvePoint(20f, CL_FULL),
            CurvePoint(22f, CL_FULL),
            CurvePoint(23f, CL_MEDIUM),
        ))
        private val cafeSundayCurve = PointCurve(arrayOf(
            CurvePoint(0f, CL_NO),
            CurvePoint(7f, CL_NO),
            CurvePoint(8f, CL_LITTLE),
            CurvePoint(12f, CL_MEDIUM),
            CurvePoint(18f, CL_MEDIUM),
            CurvePoint(20f, CL_LITTLE)
        ))
    }
}
