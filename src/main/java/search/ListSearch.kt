package search

/** Finds an item of a list by a condition that sees each item in turn as [Condition.item]. */
object ListSearch {
    abstract class Condition {
        @JvmField
        protected var item: Any? = null

        protected abstract fun matches(): Boolean

        fun test(value: Any?): Boolean {
            item = value
            return matches()
        }
    }

    /** The index of the first item that matches; -1 when none does. */
    @JvmStatic
    fun findIndex(list: List<*>, condition: Condition): Int = list.indexOfFirst { condition.test(it) }
}
