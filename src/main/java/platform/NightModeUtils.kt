/*
 * Finds night mode by masking the configuration's uiMode down to its night bits.
 */
package platform

import android.content.res.Configuration

object NightModeUtils {
    @JvmStatic
    fun isNightMode(configuration: Configuration): Boolean =
        (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
