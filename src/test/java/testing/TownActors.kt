package testing

import com.google.flatbuffers.FlatBufferBuilder
import fb.MpFbDisplayObject
import org.junit.Assert.assertTrue
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import app.gfx.Projector
import welrivex.PedestrianController
import welrivex.SceneryController
import welrivex.Sidewalk
import welrivex.TownActorsLoadTask
import welrivex.WelriVex
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * The town's actor files where the loader looks (the class path): a 4x4 picture, an empty picture
 * tree, armatures for its people and animals
 * (one, "Profile", without bones, looping a 1 s "walk"); [load] writes and loads them, [delete] removes them.
 */
object TownActors {
    private val root = File(File(TownActors::class.java.classLoader!!.getResource("robolectric.properties")!!.toURI()).parentFile,
        "landscape/share/town")

    /** An armature file with bone-less armatures [names], each with a looping 1 s animation "walk". */
    private fun armatures(vararg names: String): ByteArray {
        val b = FlatBufferBuilder(64)
        val items = names.map {
            val walkName = b.createString("walk")
            b.startTable(3)
            b.addOffset(0, walkName, 0)
            b.addFloat(1, 1f, 0.0)
            b.addBoolean(2, true, false)
            val walk = b.createVectorOfTables(intArrayOf(b.endTable()))
            val name = b.createString(it)
            b.startTable(4)
            b.addOffset(0, name, 0)
            b.addOffset(3, walk, 0)
            b.endTable()
        }
        val list = b.createVectorOfTables(items.toIntArray())
        b.startTable(4)
        b.addOffset(3, list, 0)
        b.finish(b.endTable())
        return b.sizedByteArray()
    }

    fun load(renderer: MpPixiRenderer): TownActorsLoadTask {
        for (name in listOf("man/gentleman", "man/woman", "man/boy", "man/girl", "animals/cat", "animals/dog")) {
            File(root, "$name.bin").apply { parentFile.mkdirs() }.writeBytes(armatures("Profile"))
        }
        val png = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png)
        File(root, "actors.png").writeBytes(png.toByteArray())
        val b = FlatBufferBuilder(64)
        b.startTable(12)
        b.finish(b.endTable())
        File(root, "actors.bin").writeBytes(b.sizedByteArray())
        val actors = TownActorsLoadTask(renderer)
        actors.start()
        runUntilFinished(actors)
        assertTrue(actors.isSuccess)
        return actors
    }

    fun delete() {
        root.parentFile.deleteRecursively()
    }

    /** A picture tree of exported symbols [names] on an empty texture. */
    fun tree(renderer: MpPixiRenderer, vararg names: String): SpriteTree {
        val b = FlatBufferBuilder(256)
        val nodes = names.map {
            val name = b.createString(it)
            val export = b.createString("true")
            b.startTable(12)
            b.addOffset(0, name, 0)
            b.addOffset(8, export, 0)
            b.endTable()
        }
        val children = b.createVectorOfTables(nodes.toIntArray())
        b.startTable(12)
        b.addOffset(11, children, 0)
        b.finish(b.endTable())
        return SpriteTree(MpTexture(renderer.textureManager, 0), MpFbDisplayObject.fromBytes(b.sizedByteArray()))
    }
}

/** A street of one sidewalk (x 0 to 1200, depth 1155 to 1165) on a 1600-wide view, peopled from [actors]. */
class SidewalkStreet : WelriVex("street") {
    lateinit var actors: TownActorsLoadTask
    lateinit var pixiRenderer: MpPixiRenderer

    override fun onStart() {
        pendingTask = actors
        landscapeView.setProjector(Projector().also { it.setDistance(1200f * globalScale) })
        landscapeView.setViewWidth(1600)
        actorsSpriteTree = TownActors.tree(pixiRenderer)
        setupRoads(arrayOf(Sidewalk(0f, 1200f, 1155f, 1165f)), emptyArray())
    }

    override fun createPedestrianController(): PedestrianController? = null
    override fun createSceneryController(): SceneryController? = null
}
