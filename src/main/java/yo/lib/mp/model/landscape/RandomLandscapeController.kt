package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.LandscapeManager

/**
 * The landscape "#random" stands for: [currentId] for this run of the program, and [nextId], the one
 * the next start() switches to (picked ahead so its files can be kept). Picks among the landscapes
 * of the catalogue that are not locked behind a trial.
 */
open class RandomLandscapeController(private val manager: LandscapeManager) {
    var currentId: String = LandscapeManager.defaultLandscapeId
        private set

    var nextId: String? = null
        private set

    /** Reads the state saved in the landscape options. */
    fun readJson() {
        val json = JsonUtils.getObject(LandscapeRepository.readOptionsJson(), "random")
        currentId = JsonUtils.getString(json, "current") ?: LandscapeManager.defaultLandscapeId
        nextId = JsonUtils.getString(json, "next")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val json = JsonUtils.createChildMap(map, "random")
        JsonUtils.putString(json, "current", currentId)
        JsonUtils.putString(json, "next", nextId)
    }

    /** Dispatched when the random landscape switches to the next one. */
    val onSwitch = Signal<Any?>()

    private var currentSeenMs = 0L

    /**
     * The current landscape is shown: after it was shown for [SWITCH_MS] it gives way to the next
     * one, and onSwitch tells it.
     */
    fun seeCurrent() {
        val now = System.currentTimeMillis()
        if (currentSeenMs == 0L) currentSeenMs = now
        if (now - currentSeenMs < SWITCH_MS) return
        currentSeenMs = now
        start()
        onSwitch.dispatch(null)
    }

    /** Switches to the landscape picked ahead (or a new pick), picks the next one and saves. */
    fun start() {
        currentId = nextId ?: pick(currentId)
        nextId = pick(currentId)
        manager.invalidate()
        manager.apply()
    }

    private fun pick(excludedId: String?): String {
        val ids = catalogueIds().filter { it != excludedId }
        if (ids.isEmpty()) return excludedId ?: LandscapeManager.defaultLandscapeId
        return ids.random()
    }

    /** Landscapes in the catalogue, without those whose trial is counted (they may lock). */
    protected open fun catalogueIds(): List<String> =
        LandscapeInfoCollection.getAll().filter { it.trialDaysCounter == 0 }.map { it.id }.sorted()

    companion object {
        const val SWITCH_MS = 24 * 60 * 60 * 1000L
    }
}
