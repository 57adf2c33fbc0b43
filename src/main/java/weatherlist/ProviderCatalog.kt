package weatherlist

import config.AppConfig
import yo.lib.mp.model.weather.WeatherManager

/** The forecast providers offered: the default one first, then the named ones. */
object ProviderCatalog {
    @JvmStatic
    fun getProviders(isUsa: Boolean): List<DebugActions> {
        val ids = if (isUsa) listOf("yr", "foreca", "pws") else listOf("yr", "foreca")
        return listOf(DebugActions("default", AppConfig.translate("Default"))) +
            ids.map { DebugActions(it, WeatherManager.getShortProviderName(it)) }
    }
}
