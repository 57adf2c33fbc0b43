package ocean

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.LandscapeStage

/**
 * A place is picked on another thread than the landscape's (the program's main
 * thread, its landscape on the GL thread): the moment moves to the place's time zone there, and the
 * landscape's clock tells the ocean of the jump on the landscape's own thread, where the ocean sets
 * out its vessels anew.
 */
@RunWith(RobolectricTestRunner::class)
class OceanPlacePickThreadTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun aPlacePickedOnAnotherThreadReachesTheOceanOnTheLandscapesThread() {
        scene.serveLondon(folder.root.path)
        val life = scene.show("com.yowindow.ocean").requireModel().rootPart.children.first { it is OceanLife } as OceanLife
        val vessels = life.rootDisplay.children.toList()
        assertTrue(vessels.isNotEmpty())
        var error: Throwable? = null
        // as Location.select does through the moment model
        Thread { runCatching { scene.context.model.moment.setTimeZone(5f) }.onFailure { error = it } }.apply { start(); join() }
        assertNull(error)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vessels.none { it in life.rootDisplay.children })
    }
}
