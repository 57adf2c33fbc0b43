package yo.lib.mp.model.yodata

/** A value read from the weather data; [error] tells why it is missing (null when none). */
open class YoDataEntity {
    @JvmField
    var error: String? = null
}
