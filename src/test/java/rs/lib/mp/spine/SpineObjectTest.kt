/*
 * Drives SpineObject timing through TestRenderer's ticker: tick takes milliseconds, and trackTime
 * is read in seconds after updateTransform. The second test checks that alpha is clamped to 0..1
 * and that the skin name survives replacing the skeleton. The loading test writes a minimal atlas,
 * a skeleton file and a 2x2 PNG into a temporary folder and loads them twice. ManualTask is
 * checked for finishing only when done() is called.
 */
package rs.lib.mp.spine

import android.graphics.Bitmap
import n5.SpineBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.task.ManualTask
import java.io.File
import java.nio.file.Files

/**
 * A Spine object over the runtime stand-in: play and stop on the renderer's frame ticks, alpha
 * and skin rules, and loading (a second load of the same files shares the first one's result,
 * whose texture outlives the copy).
 */
@RunWith(RobolectricTestRunner::class)
class SpineObjectTest {

    @Test
    fun playsOnFrameTicksAndStops() {
        val renderer = TestRenderer()
        // The object loads as soon as it is built, so isLoaded is already true.
        val obj = SpineObject(renderer, "hero", listOf("hero.skel"), null, null)
        assertTrue(obj.isLoaded)
        val entry = obj.setAnimation(0, "walk", true, false)
        obj.isPlaying = true
        // Ticks take effect when updateTransform runs: 250 ms gives 0.25 s, and another 100 ms
        // gives 0.35 s.
        renderer.ticker.tick(250)
        obj.updateTransform()
        assertEquals(0.25f, entry.trackTime, 1e-5f)
        renderer.ticker.tick(100)
        obj.updateTransform()
        assertEquals(0.35f, entry.trackTime, 1e-5f)

        obj.isPlaying = false
        // While isPlaying is false, the 500 ms tick does not move the track.
        renderer.ticker.tick(500)
        obj.updateTransform()
        assertEquals(0.35f, entry.trackTime, 1e-5f)

        // a queued animation waits for the current one
        obj.setAnimation(0, "jump", false, true)
        assertEquals("walk", obj.state.getCurrent(0).animationName)
    }

    @Test
    fun alphaIsClampedAndSkinSurvivesASkeletonSwap() {
        val renderer = TestRenderer()
        val obj = SpineObject(renderer, "hero", listOf("hero.skel"), null, null)
        // Values outside 0..1 are clamped: 1.5 becomes 1 and -1 becomes 0.
        obj.alpha = 1.5f
        assertEquals(1f, obj.alpha, 0f)
        obj.alpha = -1f
        assertEquals(0f, obj.alpha, 0f)
        obj.skeleton.setSkin("winter")
        val oldSkeleton = obj.skeleton
        // Loading another skeleton file gives a new skeleton object, which keeps the skin set on
        // the old one.
        obj.setSkeleton("hero2.skel")
        assertNotSame(oldSkeleton, obj.skeleton)
        assertEquals("winter", obj.skeleton.getSkin())

        // an empty path loads nothing
        assertFalse(SpineObject(renderer).isLoaded)
        assertNotNull(SpineBridge.instance.api)
    }

    @Test
    fun secondLoadOfTheSameFilesCopiesTheFirst() {
        val dir = Files.createTempDirectory("spine").toFile()
        // A minimal atlas naming a 2x2 page, followed by a 64-byte skeleton file and a real 2x2
        // PNG, so the load has every file it reads.
        File(dir, "hero.atlas").writeText("hero.png\nsize: 2,2\n")
        File(dir, "hero.skel").writeBytes(ByteArray(64) { it.toByte() })
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        File(dir, "hero.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val renderer = TestRenderer()
        val first = SpineLoadTask(renderer, dir.absolutePath, "hero", arrayOf("hero.skel"))
        first.start()
        assertTrue(first.isSuccess)
        val obj = checkNotNull(first.obj)
        assertEquals(listOf("hero.skel"), obj.skeletonPaths)
        assertNotNull(obj.texture)

        val second = SpineLoadTask(renderer, dir.absolutePath, "hero", arrayOf("hero.skel"))
        second.start()
        assertTrue(second.isSuccess)
        val copy = checkNotNull(second.obj)
        assertNotSame(obj, copy)
        // Reference equality: the copy holds the very same texture instance as the first object.
        assertTrue(obj.texture === copy.texture)
        // disposing the copy leaves the shared texture to the first object
        copy.dispose()
        assertFalse(checkNotNull(obj.texture).disposed)

        // Takes the first object out of what SpineLoadTask keeps for later loads, before its files
        // are deleted.
        SpineLoadTask.remove(obj)
        dir.deleteRecursively()
    }

    @Test
    fun manualTaskFinishesWhenDone() {
        val task = ManualTask()
        task.start()
        // A ManualTask stays unfinished after start until done() is called.
        assertFalse(task.isFinished)
        task.done()
        assertTrue(task.isSuccess)
    }
}
