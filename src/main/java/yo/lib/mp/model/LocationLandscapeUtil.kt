package yo.lib.mp.model

import core.Logger
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The landscapes new in the showcase that the user of a location was not told of yet. */
object LocationLandscapeUtil {
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String): List<String> =
        LandscapeInfoCollection.getAll().filter { it.isNew && !it.isNotified }.map { it.id }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        val infos = LandscapeInfoCollection.getAll().filter { it.isNew && !it.isNotified }
        Logger.log("LocationLandscapeUtil.markAllLandscapesNotified(), locationId=$locationId, count=${infos.size}")
        if (infos.isEmpty()) return
        infos.forEach { it.isNotified = true }
        LandscapeInfoCollection.apply()
    }
}
