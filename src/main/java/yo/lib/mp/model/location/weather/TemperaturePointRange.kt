package yo.lib.mp.model.location.weather

import time.TemperaturePoint
import time.TimeUtils

class TemperaturePointRange(
    @JvmField var min: TemperaturePoint?,
    @JvmField var max: TemperaturePoint?) {

    /**
     * Widens the range to include value at time; NaN is ignored. The first value sets both ends; a
     * tie keeps the earlier point's time.
     */
    fun expand(time: Long, value: Float) {
        if (value.isNaN()) return
        val min = min
        if (min != null) {
            // Points are changed in place, so any holder of the same TemperaturePoint sees the new
            // time and value.
            if (value < min.value) {
                min.time = time
                min.value = value
            }
        }
        else {
            this.min = TemperaturePoint(time, value)
        }

        val max = max
        if (max != null) {
            if (value > max.value) {
                max.time = time
                max.value = value
            }
        }
        else {
            this.max = TemperaturePoint(time, value)
        }
    }

    /**
     * Translates time to local based on given timezone offset
     *
     * @param timezone timezone offset
     */
    fun toLocalTime(timezone: Float) {
        val min = min
        if (min != null) {
            min.time = TimeUtils.toLocal(min.time, timezone)
        }

        val max = max
        // When min and max are the same point, max is left alone, since it has already been
        // converted along with min.
        if (max !== min) {
            if (max != null) {
                max.time = TimeUtils.toLocal(max.time, timezone)
            }
        }
    }

    override fun toString(): String {
        val min = min
        val max = max
        return "min...\n${min}\nmax....\n${max}"
    }
}
