/*
 * Makes an EnumLookup that finds the given constants by name.
 */
package enums

/**
 * Factory for [EnumLookup].
 */
object EnumLookups {
    @JvmStatic
    fun <E : Enum<E>> create(values: Array<E>): EnumLookup<E> = EnumLookup(values)
}
