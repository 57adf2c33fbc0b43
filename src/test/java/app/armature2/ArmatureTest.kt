/*
 * Tests the armature code on FlatBuffers data built in memory: one armature file with a two-bone
 * skeleton, one slot and two tracks, and one sprite tree exporting the slot's picture.
 * SkeletonDataBuilder turns the file into SkeletonData, and an ArmatureFactory combines that with
 * the sprite tree to make armatures whose bone and display matrices are checked after each
 * advanceTime. A matrix is read as six floats a, b, tx, c, d, ty, so a turn by angle t gives cos
 * t, -sin t, tx, sin t, cos t, ty.
 */
package app.armature2

import animation.AnimationUtils2
import builder.SkeletonDataBuilder
import com.google.flatbuffers.FlatBufferBuilder
import dragonbones.MpFbArmature
import fb.MpFbDisplayObject
import fbformat.FbArmatureLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.ResourcePath
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TestRenderer
import skeleton.SkeletonData
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Armatures read from FlatBuffers armature files: bone world transforms composed down the
 * hierarchy, animation tracks sampled over time, slots placing their displays, factories cached.
 */
@RunWith(RobolectricTestRunner::class)
class ArmatureTest {
    private val halfPi = (PI / 2).toFloat()

    /**
     * Armature "hero": bone root at (100, 50) turned by pi/2, bone arm on root at (10, 0); slot
     * armSlot shows "arm" on arm. Track "wave" (1000 ms, looping) moves root 40 along x and turns
     * arm by pi/2; track "once" (200 ms) does nothing.
     */
    private fun armatureFile(): ByteArray {
        val b = FlatBufferBuilder(1024)
        // FlatBuffers does not allow building a string or vector while a table is open, so each
        // helper creates those first and only then starts its table; each returns the finished
        // table's offset for its parent to reference.
        fun bone(name: String, parent: String?, x: Float, y: Float, rotation: Float): Int {
            val n = b.createString(name)
            val p = parent?.let { b.createString(it) } ?: 0
            b.startTable(8)
            b.addOffset(0, n, 0)
            if (p != 0) b.addOffset(1, p, 0)
            // Each addFloat and addBoolean drops a value equal to the default passed with it, so
            // zero coordinates, zero rotations and a false loop flag are not stored at all, and
            // the reader supplies its own default for them.
            b.addFloat(2, 20f, 0.0)
            b.addFloat(3, x, 0.0)
            b.addFloat(4, y, 0.0)
            b.addFloat(5, rotation, 0.0)
            return b.endTable()
        }
        fun frame(time: Float, x: Float, rotation: Float): Int {
            b.startTable(6)
            b.addFloat(0, time, 0.0)
            b.addFloat(1, x, 0.0)
            b.addFloat(3, rotation, 0.0)
            return b.endTable()
        }
        fun timeline(bone: String, frames: IntArray): Int {
            val n = b.createString(bone)
            val v = b.createVectorOfTables(frames)
            b.startTable(2)
            b.addOffset(0, n, 0)
            b.addOffset(1, v, 0)
            return b.endTable()
        }
        fun animation(name: String, duration: Float, loop: Boolean, timelines: IntArray): Int {
            val n = b.createString(name)
            val v = b.createVectorOfTables(timelines)
            b.startTable(4)
            b.addOffset(0, n, 0)
            b.addFloat(1, duration, 0.0)
            b.addBoolean(2, loop, false)
            b.addOffset(3, v, 0)
            return b.endTable()
        }
        // Root is listed before arm, the order the skeleton test expects back, and arm names root
        // as its parent by string.
        val bones = b.createVectorOfTables(intArrayOf(bone("root", null, 100f, 50f, halfPi), bone("arm", "root", 10f, 0f, 0f)))
        val slotName = b.createString("armSlot")
        val slotBone = b.createString("arm")
        val display = b.createString("arm")
        b.startTable(4)
        b.addOffset(0, slotName, 0)
        b.addOffset(1, slotBone, 0)
        b.addOffset(2, display, 0)
        val slots = b.createVectorOfTables(intArrayOf(b.endTable()))
        // Over 1000 ms root's timeline goes from x 0 to 40 and arm's from rotation 0 to halfPi;
        // the tests show both added to the setup pose.
        val wave = animation(
            "wave", 1000f, true, intArrayOf(
                timeline("root", intArrayOf(frame(0f, 0f, 0f), frame(1000f, 40f, 0f))),
                timeline("arm", intArrayOf(frame(0f, 0f, 0f), frame(1000f, 0f, halfPi)))
            )
        )
        val once = animation("once", 200f, false, intArrayOf())
        val animations = b.createVectorOfTables(intArrayOf(wave, once))
        val name = b.createString("hero")
        b.startTable(4)
        b.addOffset(0, name, 0)
        b.addOffset(1, bones, 0)
        b.addOffset(2, slots, 0)
        b.addOffset(3, animations, 0)
        val armature = b.endTable()
        val list = b.createVectorOfTables(intArrayOf(armature))
        // The outer table sets only its field 3, the vector of armatures, and is then finished as
        // the buffer's root.
        b.startTable(4)
        b.addOffset(3, list, 0)
        b.finish(b.endTable())
        return b.sizedByteArray()
    }

    /** A sprite tree whose root exports the container "hero/arm". */
    private fun spriteTree(): SpriteTree {
        val b = FlatBufferBuilder(256)
        val name = b.createString("hero/arm")
        val export = b.createString("true")
        b.startTable(12)
        b.addOffset(0, name, 0)
        b.addOffset(8, export, 0)
        val arm = b.endTable()
        val children = b.createVectorOfTables(intArrayOf(arm))
        b.startTable(12)
        b.addOffset(11, children, 0)
        b.finish(b.endTable())
        val renderer = TestRenderer()
        return SpriteTree(MpTexture(renderer.textureManager, 0), MpFbDisplayObject.fromBytes(b.sizedByteArray()))
    }

    /**
     * Each call builds new SkeletonData from freshly made bytes, so changing extraScale on one
     * result touches no other test's data.
     */
    private fun skeleton(): SkeletonData = SkeletonDataBuilder.build(MpFbArmature.fromBytes(armatureFile()))

    /**
     * The factory's pathPrefix is hero, and the sprite tree exports the container hero/arm for the
     * slot's display arm.
     */
    private fun factory(data: SkeletonData = skeleton()): ArmatureFactory {
        val f = ArmatureFactory()
        f.pathPrefix = "hero"
        f.setSpriteTree(spriteTree())
        f.setSkeletonData(data)
        return f
    }

    private fun assertMatrix(expected: FloatArray, actual: FloatArray) {
        for (i in 0 until 6) assertEquals("element $i", expected[i], actual[i], 1e-4f)
    }

    @Test
    fun skeletonDataIsReadFromTheTables() {
        val data = checkNotNull(skeleton().getArmatureData("hero"))
        assertEquals(listOf("root", "arm"), data.getBoneDataList().map { it.name })
        assertEquals("root", data.getBoneDataList()[1].parent)
        assertEquals(100f, data.getBoneDataList()[0].transform.x)
        assertEquals(1f, data.getBoneDataList()[0].transform.scaleX)
        val slot = data.getSlotDataList().single()
        assertEquals("arm", slot.boneName)
        assertEquals("image", slot.display().type())
        assertEquals(listOf("wave", "once"), data.getTracks().map { it.name })
        assertTrue(data.getTracks()[0].loop)
    }

    @Test
    fun childBoneIsPlacedInItsParentsSpace() {
        val armature = factory().getArmature("hero")
        val root = armature.getBone("root")
        val arm = armature.getBone("arm")
        assertSame(root, arm.parent)
        // root: turned by pi/2 at (100, 50); arm's (10, 0) lands 10 below the root
        assertMatrix(floatArrayOf(0f, -1f, 100f, 1f, 0f, 50f), root.worldTransform)
        // Arm's world matrix is root's matrix times arm's local one: the turn is the same, and
        // (10, 0) maps to x 0 * 10 - 1 * 0 + 100 = 100 and y 1 * 10 + 0 * 0 + 50 = 60.
        assertMatrix(floatArrayOf(0f, -1f, 100f, 1f, 0f, 60f), arm.worldTransform)
        // the slot's display sits in the armature's container at the bone's transform
        val dob = armature.getDisplay().getChildByName("arm")
        // Here the display's local transform equals the bone's world matrix; the extraScale test
        // shows how a scale changes it.
        assertMatrix(arm.worldTransform, dob.getLocalTransform())
    }

    @Test
    fun animationIsInterpolatedAndComposedOverTime() {
        val armature = factory().getArmature("hero")
        val state = armature.getAnimationState()
        val events = ArrayList<String>()
        val listener = EventListener<Any?> { e -> events.add((e as rs.lib.mp.event.Event).type!!) }
        armature.addEventListener(AnimationUtils2.EVENT_LOOP_COMPLETE, listener)
        armature.addEventListener(AnimationUtils2.EVENT_COMPLETE, listener)
        state.play("wave")
        assertTrue(state.isPlaying())

        armature.advanceTime(500)
        // half way: root moved 20 along x, arm turned pi/4 more, 3pi/4 in all
        val c = cos(3 * PI / 4).toFloat()
        val s = sin(3 * PI / 4).toFloat()
        // Root's tx is 100 + 20 = 120; arm sits at (10, 0) under it, so arm's tx is also 120 and
        // its ty 50 + 10 = 60.
        assertMatrix(floatArrayOf(0f, -1f, 120f, 1f, 0f, 50f), armature.getBone("root").worldTransform)
        assertMatrix(floatArrayOf(c, -s, 120f, s, c, 60f), armature.getBone("arm").worldTransform)

        // 1100 ms wraps to 100 ms and tells the loop's end
        armature.advanceTime(600)
        assertEquals(100f, state.getState()!!.time, 1e-3f)
        // At 100 ms, root's x is 40 * 100 / 1000 = 4 past its setup 100.
        assertEquals(104f, armature.getBone("root").worldTransform[2], 1e-3f)
        assertEquals(listOf(AnimationUtils2.EVENT_LOOP_COMPLETE), events)

        // a stopped track holds its pose
        state.stop()
        armature.advanceTime(300)
        // 300 ms after stop the pose is unchanged, so advanceTime does not sample a stopped track.
        assertEquals(104f, armature.getBone("root").worldTransform[2], 1e-3f)

        // a track that does not loop stops at its end
        events.clear()
        state.play("once")
        armature.advanceTime(250)
        // 250 ms passes the 200 ms end, so the time is clamped at 200, playing turns false, and
        // only the complete event fires.
        assertFalse(state.isPlaying())
        assertEquals(200f, state.getState()!!.time, 1e-3f)
        assertEquals(listOf(AnimationUtils2.EVENT_COMPLETE), events)
        // no timeline: setup pose
        assertEquals(100f, armature.getBone("root").worldTransform[2], 1e-3f)

        // twice the time scale, twice the distance
        state.setTimeScale(2f)
        state.play("wave")
        armature.advanceTime(250)
        // The time scale set before play still applies: 250 ms at scale 2 is 500 ms of track time,
        // giving x 100 + 20 = 120.
        assertEquals(120f, armature.getBone("root").worldTransform[2], 1e-3f)
    }

    @Test
    fun extraScaleScalesTheDisplayAndHiddenBonesHideIt() {
        val data = skeleton()
        data.extraScale = 2f
        val armature = factory(data).getArmature("hero")
        val arm = armature.getBone("arm")
        val dob = armature.getDisplay().getChildByName("arm")
        // Scale 2 doubles the rotation part, giving -2 and 2 in place of -1 and 1, while the
        // position stays at arm's (100, 60).
        assertMatrix(floatArrayOf(0f, -2f, 100f, 2f, 0f, 60f), dob.getLocalTransform())
        arm.setVisible(false)
        assertFalse(dob.isVisible)
        armature.dispose()
        // dispose drops every bone and removes the slot's display from the armature's container.
        assertTrue(armature.getBones().isEmpty())
        assertEquals(0, armature.getDisplay().children.size)
    }

    @Test
    fun holderShowsOneArmatureAtATimeAndPlaysTheTrack() {
        val f = factory()
        val container = rs.lib.mp.pixi.DisplayContainer()
        val holder = object : ArmatureHolder(container) {
            init {
                setArmatureFactory(f)
            }

            override fun createArmature(name: String): Armature = getArmatureFactory().getArmature(name)
        }
        holder.setTrackName("wave")
        val a = checkNotNull(holder.setArmature("hero"))
        // setArmature returns the armature it made and puts its display in as the container's only
        // child; the track name set before it is not playing yet.
        assertSame(a.getDisplay(), container.children.single())
        assertFalse(a.getAnimationState().isPlaying())
        holder.play()
        holder.setPlaying(true)
        assertTrue(a.getAnimationState().isPlaying())
        // Once play and setPlaying(true) have run, the wave track plays, and update(500) advances
        // it as advanceTime does, to root x 120.
        holder.update(500)
        assertEquals(120f, a.getBone("root").worldTransform[2], 1e-3f)
        holder.stop()
        assertFalse(a.getAnimationState().isPlaying())
        holder.setArmature(null)
        assertEquals(0, container.children.size)
        // chosen again after that, it shows again; a play with none chosen stops quietly
        holder.setArmature("hero")
        assertEquals(1, container.children.size)
        holder.setArmature(null)
        holder.play()
        holder.stop()
    }

    @Test
    fun factoryCacheKeepsOneFactoryPerSkeleton() {
        val cache = ArmatureFactoryCache(spriteTree())
        cache.putData("hero", skeleton())
        val f = cache.getOrCreateFactory("hero")
        // The factory is cached under its name: a second lookup returns the same instance, and its
        // pathPrefix is that name.
        assertSame(f, cache.getOrCreateFactory("hero"))
        assertEquals("hero", f.pathPrefix)
        assertNotNull(f.getArmature("hero").findBone("arm"))
        cache.setSpriteTree(spriteTree())
        // A new sprite tree makes the cache build a new factory on the next lookup instead of
        // returning the old one.
        assertTrue(f !== cache.getOrCreateFactory("hero"))
    }

    @Test
    fun armatureFileIsLoadedByItsSource() {
        val file = File.createTempFile("hero", ".bin")
        file.writeBytes(armatureFile())
        // The loader takes the file's path and a kind name; start finishes the load at once here,
        // since isSuccess is checked right after it.
        val source = FbArmatureLoader.load(ResourcePath(file.absolutePath), "FbArmature")
        source.setParam("extra_scale", 0.5f)
        source.start()
        assertTrue(source.isSuccess)
        val data = SkeletonDataBuilder.build(source.getArmatureSource() as MpFbArmature)
        assertNotNull(data.getArmatureData("hero"))
        // The extra_scale param set before start is read back from the source's data as a float.
        assertEquals(0.5f, source.getData().getFloatOrNull("extra_scale"))
        file.delete()
    }
}
