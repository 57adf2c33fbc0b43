/*
 * Keeps radar tiles in one process-wide concurrent memory cache and expires the whole cache by
 * time. Each tile is stored under a string key built from its coordinates, time, provider id and
 * layer id. setKeepTime and setInitTime come before clearWhenExpired, which either clears at once
 * or starts a countdown whose tick clears the cache and drops the timer. removeMatching filters
 * entries in a task on the clock's dispatcher.
 */
package app.tilecache

import cache.ConcurrentKeyValueCache
import core.Clock
import core.Logger as DebugLog
import dispatch.TaskDispatcher
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.DispatchedTask
import map.radar.TileParams
import timer.CountdownTimer

object TileCacheImpl : TileCache {
    private const val TAG = "TileCacheImpl"

    @JvmStatic
    val memoryCache = ConcurrentKeyValueCache()

    /**
     * Example: x=3, y=5, z=7, time=100 yields "3_5_7_100_" followed by the provider id and layer
     * id, so equal coordinates on different layers get different keys.
     */
    @JvmStatic
    fun getTileKey(tileParams: TileParams): String =
        "${tileParams.x}_${tileParams.y}_${tileParams.z}_${tileParams.time}_${tileParams.layer.provider.id}_${tileParams.layer.id}"

    override fun get(params: TileParams): TileData? = memoryCache.get(getTileKey(params)) as TileData?
    override fun put(tileData: TileData) {
        memoryCache.put(getTileKey(tileData.params), tileData)
    }

    override fun remove(tileParams: TileParams) {
        memoryCache.remove(getTileKey(tileParams))
    }

    fun removeMatching(condition: TileCondition) {
        // The keys are copied first so the task walks a fixed snapshot; tiles put later are not
        // checked, and tiles removed meanwhile read as null and are skipped.
        val keys = HashSet(memoryCache.keys())
        if (keys.isEmpty()) return
        ClearTask(keys, condition, Clock.getDispatcher()).start()
    }

    interface TileCondition {
        fun matches(tileData: TileData): Boolean
    }

    private class ClearTask(
        private val keys: Set<String>, private val condition: TileCondition, dispatcher: TaskDispatcher
    ) : DispatchedTask(dispatcher) {
        override fun doRun() {
            var count = 0
            for (key in keys) {
                val tileData = memoryCache.get(key) as TileData?
                if (tileData != null && condition.matches(tileData)) {
                    remove(tileData.params)
                    count++
                }
            }
            DebugLog.debug(TAG, "removed $count items")
        }
    }

    var initTime = 0L
        private set
    private var keepTime = 0L
    private var clearTimer: CountdownTimer?  = null

    fun setInitTime(initTime: Long) {
        DebugLog.info(TAG, "setInitTime: initTime=$initTime, prev=${this.initTime}")
        val prevInitTime = this.initTime
        // Example with keepTime 5000: a previous value of 1000 and a new value of 4000 differ by
        // 3000, so the cache and the old initTime are kept. A new value of 7000 differs by 6000,
        // so the cache is cleared and 7000 is stored.
        if (prevInitTime != 0L) {
            // if stored within keepTime we do not re-initialize cache
            val valid = (initTime - prevInitTime) < keepTime
            DebugLog.info(TAG, "setInitTime: cache valid=$valid")
            if (valid) return
            clearAndCancelTimer()
        }
        this.initTime = initTime
    }

    fun setKeepTime(msec: Long) {
        DebugLog.info(TAG, "setTileCacheKeepTime: ${msec / 1000}")
        keepTime = msec
    }

    fun cancelClear() {
        DebugLog.info(TAG, "cancelClear")
        clearTimer?.let {
            DebugLog.info(TAG, "cancelClear: stopping timer")
            it.stop()
            it.onTick.remove(clearTimerListener)
            clearTimer = null
        }
    }

    fun clearAndCancelTimer() {
        DebugLog.info(TAG, "clearCacheAndCancelTimer: items=${memoryCache.size()}")
        cancelClear()
        memoryCache.clear()
    }

    fun clearWhenExpired() {
        val elapsed = Clock.now() - initTime
        var delay = keepTime - elapsed
        // Example: keepTime 60000, initTime 10000 and now 40000 give elapsed 30000 and a 30000 ms
        // delay; at now 80000 the delay is negative and the cache clears at once.
        if (delay <= 0) {
            DebugLog.info(TAG, "clearWhenExpired: clearing now ...")
            clearAndCancelTimer()
            return
        }
        // a non-positive elapsed time waits for the whole keep time
        if (elapsed <= 0) delay = keepTime
        DebugLog.info(TAG, "clearWhenExpired: clear after ${delay / 1000} sec")
        val timer = CountdownTimer(delay, 1)
        clearTimer = timer
        timer.onTick.add(clearTimerListener)
        timer.start()
    }

    private val clearTimerListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            clearAndCancelTimer()
        }
    }
}
