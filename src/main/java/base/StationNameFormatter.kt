package base

import yo.lib.mp.model.location.StationInfo

/** A weather station's name for a list row: its name, with its short id in brackets when both are known. */
object StationNameFormatter {
    @JvmStatic
    fun format(station: StationInfo): String {
        val name = station.getName()
        val id = station.getSimpleId()
        return when {
            name.isNullOrEmpty() -> id ?: ""
            id.isNullOrEmpty() || id == name -> name
            else -> "$name ($id)"
        }
    }
}
