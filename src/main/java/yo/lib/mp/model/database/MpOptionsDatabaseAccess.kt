package yo.lib.mp.model.database

import core.ContextHolder

/**
 * The program's one options database ("options.db" in the app's database folder), opened on first
 * use with the application context.
 */
object MpOptionsDatabaseAccess {
    const val NAME = "options.db"

    private var database: MpOptionsDatabase? = null

    @get:Synchronized
    val db: MpOptionsDatabase
        get() = database ?: MpOptionsDatabase(ContextHolder.getContext(), NAME).also { database = it }

    /** Closes the database; the next access opens it again. */
    @Synchronized
    fun close() {
        database?.close()
        database = null
    }
}
