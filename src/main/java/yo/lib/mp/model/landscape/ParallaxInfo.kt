/*
 * Holds parallax settings read from JSON: focus, quality, an optional two-axis radiusFactor and
 * speedRps. readJson is the only writer, since every setter is private. Until readJson runs, an
 * instance keeps focus 0, quality 1, a null radiusFactor and speedRps 0. After readJson runs, a
 * missing speedRps becomes SPEED_RPS instead.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtils as JsonUtil
import rs.lib.mp.pixi.Point2

class ParallaxInfo {

    var focus: Float = FOCUS
        private set
    var quality: Int = QUALITY
        private set

    var radiusFactor: Point2? = null
        private set
    var speedRps: Float = 0f
        private set

    /**
     * Missing keys fall back to defaults and do not fail. The only thrown error comes from a
     * radiusFactor object whose x or y reads back as NaN. radiusFactor is reset to null first, so
     * reading JSON that has no radiusFactor clears any earlier value.
     */
    fun readJson(json: JsonElement) {
        quality = JsonUtil.getInt(json, "quality", QUALITY)
        focus = JsonUtil.getFloat(json, "focus", FOCUS)
        this.radiusFactor = null
        var rf: JsonElement? = null
        val tmp = JsonUtil.getElement(json, "radiusFactor")
        if (tmp != null) {
            rf = tmp
        }
        // radiusFactor is either an {x, y} object or a single number used for both axes
        if (rf != null && rf is JsonObject) {
            val xs = rf
            val xf = JsonUtil.getFloat(xs, "x")
            if (xf.isNaN()) {
                // The whole input JSON goes into the message so the malformed entry can be found.
                throw NumberFormatException("x is unexpected, json..." + JsonUtil.toJsonString(json))
            }
            val yf = JsonUtil.getFloat(xs, "y")
            if (yf.isNaN()) {
                throw NumberFormatException("y is unexpected, json..." + JsonUtil.toJsonString(json))
            }
            this.radiusFactor = Point2(xf, yf)
        } else {
            // NaN is the default here to mark the key as absent or unreadable as a number, which
            // leaves radiusFactor null. For example, radiusFactor 1.5 gives Point2(1.5, 1.5).
            var radiusFactor = JsonUtil.getFloat(json, "radiusFactor", Float.NaN)
            if (!radiusFactor.isNaN()) {
                this.radiusFactor = Point2(radiusFactor, radiusFactor)
            }
        }

        speedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS)
    }

    companion object {
        private const val FOCUS = 0f
        private const val QUALITY = 1
        /**
         * SPEED_RPS is a mutable static field. Changing it only affects later readJson calls whose
         * JSON has no speedRps key.
         */
        @JvmField
        var SPEED_RPS: Float = 0.25f
    }
}
