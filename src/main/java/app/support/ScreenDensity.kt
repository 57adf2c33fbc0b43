/*
 * Computes one integer scale for the device on first access to the object and keeps it for the
 * rest of the process. detectScale compares Build.MODEL, and for some entries also
 * Build.MANUFACTURER, against a fixed table of device models. The checks run in sequence, so a
 * later match overwrites an earlier one, and only some entries also mark the model as known. A
 * device that matches no entry gets a scale derived from the display density instead.
 */
package app.support

import android.os.Build
import core.DebugFlags
import java.util.Locale
import core.MainThread

object ScreenDensity {
    private var scale: Int = -1
    private var knownModel = false
    private var cachedScale: Int = -1

    init {
        // Runs once when the object is first used, so for devices outside the table the
        // main-thread context must already be available by then.
        detectScale()
    }

    @JvmStatic
    fun getScale(): Int = scale

    private fun detectScale() : Int {
        val model = Build.MODEL
        val vendor = Build.MANUFACTURER
        // -1 marks that nothing has matched yet and triggers the density fallback below.
        var scale = -1
        var knownModel = false
        if (model == "HTC Incredible S") {
            scale = 78
            knownModel = true
        }
        if (model == "HTC One X") {
            scale = 110
            knownModel = true
        }
        if (model == "HTC One_M8") {
            scale = 310
            knownModel = true
        }
        // Entries without knownModel = true change the scale but leave isKnownModel false.
        if (model == "ME173X") scale = 130
        if (model == "SPH-M820-BST") {
            scale = 80
            knownModel = true
        }
        if (model == "SPH-L720") {
            scale = 170
            knownModel = true
        }
        if (model == "SM-A510") scale = 270
        if (model == "SM-G930F") scale = 460
        if (model == "SM-P601") scale = 60
        if (model == "SM-N900" || model == "SM-N900A") scale = 400
        if (model == "SM-N910F") scale = 520
        if (model == "SM-N9005") scale = 320
        if (model == "SM-S890L") scale = 130
        if (model == "SM-T705") scale = 175
        if (model == "C5170" || model == "C5155") scale = 66
        if (model == "\u04216603") {
            scale = 340
        }
        // Matching varies by entry: exact, case-insensitive, substring, or combined with the
        // manufacturer.
        if (model.equals("GT-I9190", ignoreCase = true)) scale = 150
        if (model.indexOf("GT-I930") != -1) scale = 210
        if (model.equals("GT-I9505", ignoreCase = true)) scale = 290
        if (model.equals("GT-N7000", ignoreCase = true)) scale = 200
        if (model.equals("GT-N7100", ignoreCase = true)) scale = 170
        if (model == "IQ238") {
            scale = 90
            knownModel = true
        }
        if (model == "M1" && vendor == "HT") scale = 90
        if (model == "ALCATEL ONE TOUCH 7047D" && vendor == "TCT") scale = 100
        if (model == "Philips W3500" && vendor == "Philips") scale = 100
        if (model == "K01A" && vendor == "asus") scale = 120
        if (model == "MT13") scale = 190
        if (model.equals("Lenovo K900_ROW", ignoreCase = true)) scale = 260
        if (model.equals("Lenovo A7000-a", ignoreCase = true)) scale = 200
        if (model == "A1-840FHD") scale = 285
        if (model == "D6653") scale = 105
        if (model == "D6503") scale = 420
        if (model == "ZTE V807") scale = 70
        if (model == "LG-D802") scale = 400
        if (model == "7043K") scale = 100
        if (model == "M353") scale = 200
        if (model == "Pixel XL") {
            scale = 470
            knownModel = true
        } else {
            // A model whose name contains this family name, ignoring case, is marked known; it
            // gets 600 if the name also contains the second token, otherwise 400.
            if ((model.lowercase(Locale.getDefault()).contains("Pixel".lowercase(Locale.getDefault())))) {
                if ((model.lowercase(Locale.getDefault()).contains("Pro".lowercase(Locale.getDefault())))) scale = 600 else scale = 400
                knownModel = true
            } else if (model.startsWith("Pixel")) {
                scale = 400
                knownModel = true
            }
        }
        if (model == "Android SDK built for x86") {
            scale = 400
            knownModel = true
        }
        if (model == "Nexus 5") scale = 460
        if (scale == -1) {
            // Unknown device: derive the scale from the display density
            val context = MainThread.getInstance().getContext()
            val dpi = context.resources.displayMetrics.densityDpi
            // Half of densityDpi, truncated: 480 dpi gives 240, and a debug correction of 20
            // raises it to 260.
            scale = (0.5f * dpi).toInt()
            // The debug correction applies only in this fallback, never to a table match.
            if (DebugFlags.isDensityCorrectionEnabled(context)) {
                scale += DebugFlags.getDensityCorrection(context).toInt()
            }
        }
        this.scale = scale
        cachedScale = scale
        this.knownModel = knownModel
        return scale
    }

    fun isKnownModel(): Boolean {
        return this.knownModel
    }
}
