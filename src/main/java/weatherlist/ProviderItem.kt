package weatherlist

/**
 * A row of a weather list: a provider (its id, name and description) or a location (LocationItem);
 * whether it is the checked row and whether its weather icon is for the night.
 */
open class ProviderItem(@JvmField var providerId: String = "", @JvmField var name: String? = null) {
    @JvmField
    var description: CharSequence? = null
    var isChecked = false
    var isNight = false
}

/** A location row: its text parts, its distance in km (NaN when unknown) and its weather. */
class LocationItem(val id: Int, name: String?) : ProviderItem(name = name) {
    var subtitle: String? = null
    /** Whether the subtitle is bold. */
    var isBold = false
    var distance = Float.NaN
    var info: WeatherInfo? = null
    /** Whether the row needs the full version. */
    var isLocked = false
    var defaultName: String? = null
}

/** The weather shown in a row: its text and its icon, an offset from the first weather icon. */
class WeatherInfo(val title: String?, val iconName: Int)

/** A weather provider as the provider lists offer it. */
class DebugActions(@JvmField val id: String, @JvmField val title: String, @JvmField val description: CharSequence? = null)
