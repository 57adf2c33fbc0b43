package collections

/**
 * List helpers for Java callers, backed by the Kotlin standard library.
 */
object ListUtils {
    /** The shared immutable empty list. */
    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}
