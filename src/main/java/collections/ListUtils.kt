package collections

/**
 * Helpers over lists.
 */
object ListUtils {
    /**
     * The index of the first element identical (===) to [item], or -1.
     */
    @JvmStatic
    fun <T> indexOf(list: List<T>, item: T): Int {
        for (i in list.indices) {
            if (list[i] === item) return i
        }
        return -1
    }

    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    /** A list of [items], in their order. */
    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}
