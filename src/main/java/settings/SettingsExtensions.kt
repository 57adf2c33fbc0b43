@file:JvmName("SettingsExtensions")

package settings

import yo.lib.mp.model.YoSettings

/** The string under [key], or [def] when it is absent. */
@JvmOverloads
fun YoSettings.getString(key: String, def: String? = null): String? = getString(key) ?: def
