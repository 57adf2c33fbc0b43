package time

/**
 * A temperature [value] (NaN when unknown) at a [time].
 */
class TemperaturePoint(@JvmField var time: Long, @JvmField var value: Float) {
    override fun toString(): String = "time=${TimeUtils.formatGmt(time)}, value=$value"
}
