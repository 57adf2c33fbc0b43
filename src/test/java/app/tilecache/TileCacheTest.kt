/*
 * Exercises the singleton TileCacheImpl and a standalone TileParentIndex. The cache lives for the
 * whole process, so every test first clears it, cancels its timer and sets its initTime back to 0.
 * The tests cover tile keys, how setInitTime treats times within the keep time, the delayed clear
 * on the main looper and its cancellation, and removeMatching. removeMatching finishes off the
 * test thread, so that test polls the looper for the result.
 */
package app.tilecache

import android.os.Looper
import java.time.Duration
import map.radar.RadarProvider
import map.radar.TileLayer
import map.radar.TileParams
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.runMainLooperUntil

/**
 * The tile cache's rules: keys, keep time, delayed clearing, removal by condition, and the
 * parent-to-children index.
 */
@RunWith(RobolectricTestRunner::class)
class TileCacheTest {
    private val rain = TileLayer("precipitation", RadarProvider.FORECA)
    private val rainNws = TileLayer("precipitation", RadarProvider.NWS_RADAR)

    /**
     * Defaults are zoom 3, time 1000 and the Foreca precipitation layer. The payload is the x and
     * y bytes.
     */
    private fun tile(x: Int, y: Int, z: Int = 3, time: Long = 1000L, layer: TileLayer = rain) =
        TileData(TileParams(x, y, z, time, layer), byteArrayOf(x.toByte(), y.toByte()))

    /** A process starts with an empty cache and no init time (an earlier test's radar screen may have left both). */
    @Before
    fun setUp() {
        TileCacheImpl.clearAndCancelTimer()
        // The static field is written through reflection, so no setInitTime rule applies to the
        // reset.
        TileCacheImpl::class.java.getDeclaredField("initTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun tearDown() {
        TileCacheImpl.clearAndCancelTimer()
    }

    @Test
    fun tilesAreKeptByPositionTimeProviderAndLayer() {
        // The key joins x, y, z and time, then the provider and layer names, all with underscores.
        assertEquals("5_2_3_1000_radar_foreca_precipitation", TileCacheImpl.getTileKey(TileParams(5, 2, 3, 1000L, rain)))
        val a = tile(5, 2)
        TileCacheImpl.put(a)
        assertTrue(a.isLoaded)
        assertSame(a, TileCacheImpl.get(TileParams(5, 2, 3, 1000L, rain)))
        // Changing only the time, or only the provider, misses the cached tile.
        assertNull(TileCacheImpl.get(TileParams(5, 2, 3, 2000L, rain)))
        assertNull(TileCacheImpl.get(TileParams(5, 2, 3, 1000L, rainNws)))
        TileCacheImpl.remove(a.params)
        assertNull(TileCacheImpl.get(a.params))
    }

    /**
     * One test, because the cache is a single object whose init time only moves on: a new init
     * time within the keep time of the old one is ignored.
     */
    @Test
    fun initTimeKeepTimeAndDelayedClearing() {
        val now = System.currentTimeMillis()
        TileCacheImpl.setKeepTime(0)
        // With a keep time of 0, the new init time is accepted.
        TileCacheImpl.setInitTime(now - 200_000)
        assertEquals(now - 200_000, TileCacheImpl.initTime)

        TileCacheImpl.setKeepTime(60_000)
        TileCacheImpl.put(tile(1, 1))
        // This time is only 50 s after the current one, within the 60 s keep time, so it is
        // ignored and the tile stays.
        TileCacheImpl.setInitTime(now - 150_000)
        assertEquals(now - 200_000, TileCacheImpl.initTime)
        assertEquals(1, TileCacheImpl.memoryCache.size())
        // This one is 120 s later, past the keep time, so it is taken and the cache is emptied.
        TileCacheImpl.setInitTime(now - 80_000)
        assertEquals(now - 80_000, TileCacheImpl.initTime)
        assertEquals(0, TileCacheImpl.memoryCache.size())

        // 20 s of the 60 s keep time are gone: the clear comes 40 s later
        TileCacheImpl.setInitTime(now - 20_000)
        TileCacheImpl.put(tile(1, 1))
        // The init time is 20 s old with a 60 s keep time, so the clear is scheduled 40 s out:
        // nothing at 30 s, empty by 45 s.
        TileCacheImpl.clearWhenExpired()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(1, TileCacheImpl.memoryCache.size())
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(0, TileCacheImpl.memoryCache.size())

        // cancelClear stops a pending clear
        TileCacheImpl.setKeepTime(10_000)
        TileCacheImpl.setInitTime(System.currentTimeMillis())
        TileCacheImpl.put(tile(2, 2))
        TileCacheImpl.clearWhenExpired()
        // Cancelling right after scheduling leaves the tile through 20 s of a 10 s keep time.
        TileCacheImpl.cancelClear()
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(1, TileCacheImpl.memoryCache.size())

        // past the keep time it clears at once
        TileCacheImpl.setKeepTime(0)
        // The keep time has already passed, so the clear happens synchronously.
        TileCacheImpl.clearWhenExpired()
        assertEquals(0, TileCacheImpl.memoryCache.size())
    }

    @Test
    fun removeMatchingDropsOnlyMatchingTilesOnTheDispatcher() {
        TileCacheImpl.put(tile(1, 1, time = 1000L))
        TileCacheImpl.put(tile(2, 1, time = 1000L))
        TileCacheImpl.put(tile(1, 1, time = 2000L))
        // The condition matches the two tiles at time 1000 and leaves the one at 2000.
        TileCacheImpl.removeMatching(object : TileCacheImpl.TileCondition {
            override fun matches(tileData: TileData) = tileData.params.time < 2000L
        })
        // The removal is asynchronous, so the looper runs for up to 5000 until at most one tile
        // remains.
        runMainLooperUntil("cache trimmed", 5000) { TileCacheImpl.memoryCache.size() <= 1 }
        assertEquals(1, TileCacheImpl.memoryCache.size())
        assertNotNull(TileCacheImpl.get(TileParams(1, 1, 3, 2000L, rain)))
    }

    @Test
    fun parentIndexListsEachChildOnceAndIgnoresTheProvider() {
        val index = TileParentIndex()
        val parent = TileParams(1, 1, 2, 1000L, rain)
        val child = TileParams(2, 2, 3, 1000L, rain)
        val child2 = TileParams(3, 2, 3, 1000L, rain)
        index.addChild(parent, child)
        // Adding the same child a second time does not duplicate it.
        index.addChild(parent, child)
        index.addChild(parent, child2)
        assertEquals(listOf(child, child2), index.getChildren(parent))
        // A parent with another provider finds the same children, so the provider is not part of
        // the index key.
        assertEquals(listOf(child, child2), index.getChildren(parent.copy(layer = rainNws)))
        assertEquals(parent, index.findParent(child2))
        assertNull(index.findParent(TileParams(9, 9, 3, 1000L, rain)))
        // Removing the parent drops both its child list and each child's link back to it.
        index.removeParent(parent)
        assertNull(index.getChildren(parent))
        assertNull(index.findParent(child))
    }
}
