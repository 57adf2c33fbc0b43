package yo.lib.mp.model.location

/**
 * The weather station that observes a location's current weather: its id (e.g. "pws:ABC" for a
 * personal weather station, "metar:ABCD" for an airport), its name and whether it is a PWS.
 */
class StationInfo(private val id: String?, @get:JvmName("nameValue") val name: String?, private val pws: Boolean) {
    fun getId(): String? = id

    /** The id without its kind prefix: "pws:ABC" gives "ABC". */
    fun getSimpleId(): String? = id?.substringAfter(':')

    fun getName(): String? = name

    fun isPws(): Boolean = pws

    /** Where the station stands, when told (the stations around a place); NaN when not. */
    var latitude = Float.NaN
    var longitude = Float.NaN
}
