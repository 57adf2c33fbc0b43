package effect

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import app.thunder.ColorTransformHelper
import core.ContextHolder
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Haptic answer of a tapped scene object: play() gives the device a short vibration, while the
 * object is visible and the landscape's renderer is alive.
 */
class MotionController(private val renderer: MpPixiRenderer, private val context: ColorTransformHelper) {
    private var visible = false
    private var disposed = false

    /** Times play() made the device vibrate. */
    var playCount = 0
        private set

    fun setVisible(value: Boolean) {
        visible = value
    }

    fun play() {
        if (disposed || !visible || renderer.isDisposed) return
        val vibrator = ContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(DURATION_MS)
            }
            playCount++
        } catch (e: SecurityException) {
            // the app may lack the vibrate permission; the tap then stays silent
        }
    }

    fun dispose() {
        disposed = true
    }

    companion object {
        private const val DURATION_MS = 40L
    }
}
