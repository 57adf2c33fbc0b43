package landscape

/**
 * The landscapes built into the program ("landscape classes"), by id: each id maps to a factory
 * that makes a fresh, not yet loaded view of that landscape. The concrete landscapes register
 * themselves; [LandscapeClassLoadTask] looks them up.
 */
class LandscapeRegistry {
    private val factories = LinkedHashMap<String, () -> LandscapeView>()

    fun register(id: String, factory: () -> LandscapeView) {
        factories[id] = factory
    }

    fun unregister(id: String) {
        factories.remove(id)
    }

    /** The factory of the landscape [id]; null when no landscape class has that id. */
    fun findFactory(id: String): (() -> LandscapeView)? = factories[id]

    val ids: Set<String>
        get() = factories.keys
}
