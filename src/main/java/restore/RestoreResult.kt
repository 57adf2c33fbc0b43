package restore

/**
 * What an import of a landscape backup brought back: the ids of the restored landscapes, the
 * user's own ones (author) and the recently used ones (recent).
 */
class RestoreResult(val author: List<String>, val recent: List<String>) {
    fun hasAuthor(): Boolean = author.isNotEmpty()

    fun hasRecent(): Boolean = recent.isNotEmpty()
}
