/*
 * Wraps one swaying branch of a Fir. If the display object is a container, its body, snow and
 * garland children are looked up by name; otherwise the object itself is the body. Fir sets phase,
 * speed and amplitude and calls setRotation at each tick, and the rotation applies to the whole
 * object.
 */
package yo.lib.gl.effect.fir

import lights.Garland
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

internal class FirSpray {
    var phase = 0f
    var speed = 1f
    var amplitude = 1f

    private val host: Fir
    private val dob: DisplayObject
    private var body: DisplayObject? = null
    private var snow: DisplayObject? = null
    private var garland: Garland? = null

    constructor(host: Fir, dob: DisplayObject, snowVisible: Boolean) {
        this.host = host
        this.dob = dob

        if (dob is DisplayObjectContainer) {
            val dc = dob
            body = dc.getChildByNameOrNull("body")
            snow = dc.getChildByNameOrNull("snow")
            snow?.setVisible(snowVisible)

            val container = dc.getChildByNameOrNull("garland") as DisplayObjectContainer?
            if (container != null) {
                garland = Garland(container, host.ticker)
                garland!!.newYearMonitor = host.newYearMonitor
                garland!!.isPlay = host.isPlay
            }
        }

        if (body == null) {
            body = dob
        }
    }

    fun dispose() {
        garland?.dispose()
        garland = null
    }


    fun setPlay(play: Boolean) {
        garland?.isPlay = play
    }

    fun setRotation(angle: Float) {
        // Degrees to radians: an angle of 2 becomes about 0.035.
        dob.rotation = (Math.PI * angle / 180).toFloat()
    }

    fun setSnowVisible(b: Boolean) {
        snow?.setVisible(b)
    }

    fun updateLight(sunMatrix: FloatArray, ambientMatrix: FloatArray, colorMatrix: FloatArray, isNight: Boolean) {
        DisplayUtil.applyColorTransform(body, sunMatrix)
        DisplayUtil.applyColorTransform(snow, ambientMatrix)
        garland?.updateLight(colorMatrix, isNight)
    }

}
