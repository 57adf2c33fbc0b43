package yo.lib.mp.model.location.moment

import java.util.Calendar
import java.util.TimeZone

/**
 * The day of a moment: its season, by month and hemisphere (meteorological seasons: Dec-Feb is
 * winter in the north and summer in the south).
 */
class MomentDay {
    private var seasonId: String? = null

    fun getSeasonId(): String? = seasonId

    fun setSeasonId(value: String?) {
        seasonId = value
    }

    fun update(latitude: Double, timeMs: Long) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = timeMs
        seasonId = seasonOf(calendar.get(Calendar.MONTH), latitude < 0)
    }

    companion object {
        private val NORTH = arrayOf("winter", "spring", "summer", "autumn")

        /** month 0..11; the southern hemisphere is half a year ahead. */
        @JvmStatic
        fun seasonOf(month: Int, southern: Boolean): String {
            val index = ((month + 1) % 12) / 3
            return NORTH[if (southern) (index + 2) % 4 else index]
        }
    }
}
