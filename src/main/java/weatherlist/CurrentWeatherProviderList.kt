package weatherlist

import config.AppConfig
import yo.lib.mp.model.weather.WeatherManager

/** The current weather providers offered: the default one first, then the named ones. */
object CurrentWeatherProviderList {
    private val ids = listOf("yr", "foreca", "foreca-nowcasting")

    @JvmStatic
    fun getAvailableProviders(): List<ProviderItem> {
        val list = mutableListOf(ProviderItem("default", AppConfig.translate("Default")))
        ids.mapTo(list) { id ->
            ProviderItem(id, WeatherManager.getShortProviderName(id)).also {
                if (id == "foreca-nowcasting") it.description = AppConfig.translate("Nowcasting")
            }
        }
        return list
    }
}
