package app.landscape.crop

import image.PixelBuffer
import mask.MaskEditor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File

/** The sky cut-out step stores the painted mask into the landscape and reloads it. */
@RunWith(RobolectricTestRunner::class)
class SkyCutoutTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** An editor that answers at once with a prepared action and mask. */
    class AnsweringEditor(val action: MaskEditor.MaskAction, val mask: ByteArray?) : MaskEditor {
        var openedWith: ByteArray? = null
        override fun open(landscapePath: String, photo: PixelBuffer, mask: ByteArray?, callback: (MaskEditor.MaskAction, ByteArray?) -> Unit) {
            openedWith = mask
            callback(action, this.mask)
        }
    }

    class Wizard(override val landscapePath: String, val editor: MaskEditor) : HeadlessTask.Host {
        override val bottomMenu: PixelBuffer? = PixelBuffer(4, 4, 4)
        override var savedMenu: ByteArray? = null
        override val window = object : HeadlessTask.Window {
            override fun getMaskEditor(): MaskEditor = editor
        }
        var backs = 0
        var reloads = 0
        override fun onBackAction2() {
            backs++
        }

        override fun reloadLandscape(callback: () -> Unit) {
            reloads++
            callback()
        }
    }

    private fun newLandscape(): LandscapeInfo {
        val dir = folder.newFolder("land")
        val info = LandscapeInfo("file://" + dir.path)
        info.localPath = dir.path
        val manifest = LandscapeManifest()
        manifest.name = "Photo"
        manifest.seal()
        info.manifest = manifest
        LandscapeInfoCollection.put(info)
        return info
    }

    private fun run(wizard: Wizard): SkyCutoutTask {
        val task = SkyCutoutTask()
        task.host = wizard
        var finished = 0
        task.finishedEvent.add { finished++ }
        task.start()
        assertFalse(task.isRunning())
        assertEquals(1, finished)
        return task
    }

    @Test
    fun newMaskIsSavedWithTheManifestMarkedAutoMasked() {
        val info = newLandscape()
        val png = byteArrayOf(1, 2, 3, 4)
        val wizard = Wizard(info.id, AnsweringEditor(MaskEditor.MaskAction.DONE, png))
        var changes = 0
        info.onChange.add { changes++ }
        run(wizard)

        assertTrue(info.manifest.defaultView.wasSkyAutoMasked)
        assertTrue(info.manifest.isSealed)
        assertEquals(1, changes)
        assertTrue(info.isReloadPending())
        assertEquals(1, wizard.reloads)
        val dir = File(info.localPath!!)
        assertArrayEquals(png, File(dir, "mask.png").readBytes())
        assertTrue(File(dir, "landscape.ywlj").readText().contains("wasSkyAutoMasked"))
    }

    @Test
    fun backActionGoesBackWithoutSaving() {
        val info = newLandscape()
        val wizard = Wizard(info.id, AnsweringEditor(MaskEditor.MaskAction.BACK, byteArrayOf(9)))
        val task = SkyCutoutTask()
        task.host = wizard
        task.start()
        assertEquals(1, wizard.backs)
        assertTrue(task.isRunning())
        assertFalse(File(info.localPath!!, "mask.png").exists())
        task.stop()
        assertFalse(task.isRunning())
    }

    @Test
    fun noMaskStillSavesTheLandscape() {
        val info = newLandscape()
        val wizard = Wizard(info.id, AnsweringEditor(MaskEditor.MaskAction.DONE, null))
        run(wizard)
        assertFalse(info.manifest.defaultView.wasSkyAutoMasked)
        assertFalse(File(info.localPath!!, "mask.png").exists())
        assertTrue(File(info.localPath!!, "landscape.ywlj").exists())
        assertEquals(1, wizard.reloads)
    }
}
