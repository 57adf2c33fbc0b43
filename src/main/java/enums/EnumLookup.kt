package enums

/**
 * Finds an enum's constants by name.
 */
class EnumLookup<E : Enum<E>>(values: Array<E>) {
    private val byName: Map<String, E> = values.associateBy { it.name }

    /** The constant named [name], or null. */
    operator fun get(name: String): E? = byName[name]
}
