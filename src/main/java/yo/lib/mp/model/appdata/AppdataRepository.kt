package yo.lib.mp.model.appdata

import appdata.AppdataEntity
import core.Clock
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The record of the appdata files in use. Each use is written to the options database with its
 * time, and the file is kept at least [keepTime] ms after its last use.
 */
class AppdataRepository {
    private val keepTimes = HashMap<String, Long>()

    /** How long after its last use the file at [path] is kept; null before its first use. */
    fun keepTime(path: String): Long? = keepTimes[path]

    /**
     * Records that the file (or folder) at [path] is in use now, and may be purged once unused
     * for [unusedMs] ms.
     */
    fun markFileUsage(path: String, unusedMs: Long) {
        require(unusedMs >= 0) { "unusedMs < 0, path=$path" }
        keepTimes[path] = unusedMs
        MpOptionsDatabaseAccess.db.appdataDao.insert(AppdataEntity(path, Clock.time()))
    }
}
