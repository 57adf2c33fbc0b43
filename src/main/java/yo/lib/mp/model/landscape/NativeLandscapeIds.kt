package yo.lib.mp.model.landscape

/** The ids of the landscapes built into the app. */
object NativeLandscapeIds {
    private const val PREFIX = "com.yowindow."

    @JvmField
    val IDS = arrayOf(
        "com.yowindow.village", "com.yowindow.village2", "com.yowindow.town", "com.yowindow.americana",
        "com.yowindow.station", "com.yowindow.valley", "com.yowindow.seaside", "com.yowindow.airport",
        "com.yowindow.oriental", "com.yowindow.ocean", "com.yowindow.sky"
    )

    @JvmStatic
    fun isNative(id: String?): Boolean = id != null && IDS.contains(id)

    /** The landscape's short id on the landscape server: its name after the prefix. */
    @JvmStatic
    fun findShortId(id: String): String = id.removePrefix(PREFIX)
}
