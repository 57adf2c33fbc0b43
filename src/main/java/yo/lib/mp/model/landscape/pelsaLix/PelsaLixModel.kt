package yo.lib.mp.model.landscape.pelsaLix

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The egg hunt: eggs hidden in the landscapes. While [isEnabled], each one found is told on
 * onEggFound (the egg) and onChange; restart hides them all again.
 */
class PelsaLixModel(eggLandscapeIds: List<String> = emptyList()) {
    val onChange = Signal<Any?>()
    val onEggFound = Signal<Any?>()
    val onEnabledChange = Signal<Any?>()

    private val eggs = eggLandscapeIds.mapIndexed { i, id -> Egg(this, i, id) }

    var isEnabled = false
        set(value) {
            if (field == value) return
            field = value
            onEnabledChange.dispatch(Event(Event.CHANGE))
        }

    @JvmName("isEnabledNow")
    fun isEnabled(): Boolean = isEnabled

    /** The egg number [index]. */
    fun getEgg(index: Int): Egg = eggs[index]

    /** The eggs hidden in [landscapeId]. */
    fun findEggs(landscapeId: String): List<Egg> = eggs.filter { it.landscapeId == landscapeId }

    fun findMissingEggsCount(): Int = eggs.count { !it.isFound }

    /**
     * The next egg to look for, seen from [landscapeId]: a missing one in that landscape, else
     * the first missing one elsewhere; null when all are found.
     */
    fun findNextMissingEgg(landscapeId: String): Egg? =
        eggs.firstOrNull { !it.isFound && it.landscapeId == landscapeId } ?: eggs.firstOrNull { !it.isFound }

    /** Hides all the eggs again. */
    fun restart() {
        for (egg in eggs) egg.clearFound()
        onChange.dispatch(Event(Event.CHANGE))
    }

    internal fun eggFound(egg: Egg) {
        onEggFound.dispatch(egg)
        onChange.dispatch(Event(Event.CHANGE))
    }
}
