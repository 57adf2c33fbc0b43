/*
 * Tests PhotoFile over a LandscapeInfo whose localPath is either a plain folder or a zip, and
 * tests PhotoSampler's sample sizes, which read photos through a PhotoFile. Each test builds its
 * folders and zips in a TemporaryFolder. png writes real PNG bytes of a given size, so the
 * platform image decoder can read their dimensions. Before each test, ContextHolder receives the
 * Robolectric application.
 */
package app.landscape.photo

import core.ContextHolder
import core.PlatformServices
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.landscape.LandscapeInfo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    /**
     * The image is blank; only its width and height matter to the tests that use it.
     */
    private fun png(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out)
        return out.toByteArray()
    }

    /**
     * The same path serves as both the id and the local path.
     */
    private fun infoAt(path: String): LandscapeInfo {
        val info = LandscapeInfo(path)
        info.localPath = path
        return info
    }

    @Test
    fun readsFilesOfALandscapeFolder() {
        val dir = folder.newFolder("landscape")
        val photo = byteArrayOf(1, 2, 3, 4, 5)
        File(dir, "photo.jpg").writeBytes(photo)
        val file = PhotoFile(infoAt(dir.path))
        assertTrue(file.exists("photo.jpg"))
        // Reading twice must return the same five bytes, so a read leaves nothing half-consumed
        // for the next one.
        assertArrayEquals(photo, file.readBytes("photo.jpg"))
        // a second read starts from the beginning again
        assertArrayEquals(photo, file.readBytes("photo.jpg"))
    }

    @Test
    fun missingFileReadsAsNull() {
        val dir = folder.newFolder("empty")
        val file = PhotoFile(infoAt(dir.path))
        assertFalse(file.exists("mask.png"))
        // A missing name is reported as absent and read as null rather than throwing.
        assertNull(file.readBytes("mask.png"))
    }

    @Test
    fun readsEntriesOfALandscapeZip() {
        val zip = File(folder.root, "landscape.zip")
        // use closes the stream, so the archive is complete before PhotoFile opens it.
        ZipOutputStream(FileOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("photo.jpg"))
            it.write(byteArrayOf(9, 8, 7))
            it.closeEntry()
        }
        val file = PhotoFile(infoAt(zip.path))
        assertArrayEquals(byteArrayOf(9, 8, 7), file.readBytes("photo.jpg"))
        // a zip is never changed: the cached-file delete leaves it in place
        file.deleteCachedFile()
        assertTrue(zip.exists())
    }

    /** Closing a zip-backed file lets go of the archive (no open descriptor of the process points at it); a later read opens it again. */
    @Test
    fun closeReleasesTheLandscapeZip() {
        val zip = File(folder.root, "closed.zip")
        ZipOutputStream(FileOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("photo.jpg"))
            it.write(byteArrayOf(6, 5))
            it.closeEntry()
        }
        val file = PhotoFile(infoAt(zip.path))
        file.readBytes("photo.jpg")
        file.close()
        // Counts this process's open descriptors under /proc/self/fd whose link target is the zip.
        // runCatching skips entries that cannot be read. The canonical path is used so that a temp
        // folder reached through a symlink still matches.
        val open = File("/proc/self/fd").listFiles()!!.count {
            runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() == zip.canonicalPath
        }
        assertEquals(0, open)
        assertArrayEquals(byteArrayOf(6, 5), file.readBytes("photo.jpg"))
    }

    @Test
    fun deleteCachedFileRemovesTheLastFileRead() {
        val dir = folder.newFolder("cache")
        val photo = File(dir, "photo.jpg")
        photo.writeBytes(byteArrayOf(1))
        val file = PhotoFile(infoAt(dir.path))
        file.readBytes("photo.jpg")
        // After a read from a folder, deleteCachedFile removes the file that was just read.
        file.deleteCachedFile()
        assertFalse(photo.exists())
    }

    @Test
    fun sampleSizeFollowsThePhotoWidth() {
        val dir = folder.newFolder("sampled")
        File(dir, "wide.png").writeBytes(png(4000, 100))
        File(dir, "small.png").writeBytes(png(800, 600))
        val file = PhotoFile(infoAt(dir.path))
        // getBasicInfo fills index 0 with the width and index 1 with the height, and returns true
        // for a readable image.
        val info = IntArray(3)
        assertTrue(PlatformServices.getInstance().getImageDecoder().getBasicInfo(png(4000, 100), info))
        assertEquals(4000, info[0])
        assertEquals(100, info[1])
        // 4000 / 1920 floors to 2
        assertEquals(2, PhotoSampler.calculateSampleSize(file, "wide.png"))
        // At 800 px wide, below 1920, the small photo gets 1.
        assertEquals(1, PhotoSampler.calculateSampleSize(file, "small.png"))
        // a missing photo is decoded at full size
        assertEquals(1, PhotoSampler.calculateSampleSize(file, "none.png"))
        // 4000 wide for a 1000 wide bound gives 4; a photo under the bounds is not sampled
        assertEquals(4, PhotoSampler.calculateSampleSizeForBounds(file, "wide.png", 1000, 50))
        // small.png is 800 wide, under 1000, but 600 tall, above the 50 bound, and it still gets
        // 1.
        assertEquals(1, PhotoSampler.calculateSampleSizeForBounds(file, "small.png", 1000, 50))
    }
}
