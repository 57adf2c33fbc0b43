package yo.lib.mp.model.appdata

import appdata.AppdataEntity
import core.Clock
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Keeps track of which appdata files (paths relative to the appdata folder) are in use: each use
 * is stamped in the options database and keeps the file from purging until its lifetime is over.
 */
class AppdataRepo {
    private val keepUntil = HashMap<String, Long>()

    /** Records a use of [path] now; the file is kept for at least [unusedMs] after it. */
    fun markFileUsage(path: String, unusedMs: Long) {
        val now = Clock.time()
        synchronized(keepUntil) {
            keepUntil[path] = maxOf(keepUntil[path] ?: 0L, now + unusedMs)
        }
        MpOptionsDatabaseAccess.db.appdataDao.insert(AppdataEntity(path, now))
    }

    /** The time (ms) until which [path] is kept, or 0 when it has not been used. */
    fun getKeepUntil(path: String): Long = synchronized(keepUntil) { keepUntil[path] ?: 0L }
}
