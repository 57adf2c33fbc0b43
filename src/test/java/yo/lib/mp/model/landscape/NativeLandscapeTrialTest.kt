package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The built-in landscapes: their manifests are read, and only Station and Ocean carry a trial. */
@RunWith(RobolectricTestRunner::class)
class NativeLandscapeTrialTest {
    @Test
    fun nativeLandscapesLoadWithTheirTrials() {
        NativeLandscapeInfos.load()
        val village = LandscapeInfoCollection.get("com.yowindow.village")
        assertEquals("Village", village.manifest.name)
        assertEquals(785, village.manifest.defaultView.horizonLevel)
        assertEquals(0, village.trialDaysCounter)
        assertTrue(village.manifest.isSealed)

        for (id in listOf("com.yowindow.station", "com.yowindow.ocean")) {
            val info = LandscapeInfoCollection.get(id)
            assertEquals(7, info.trialDaysCounter)
            assertFalse(info.rewardedTrial)
        }
        val ocean = LandscapeInfoCollection.get("com.yowindow.ocean")
        assertEquals(3, ocean.manifest.propertiesUi!!.items.size)
        for (id in listOf("com.yowindow.town", "com.yowindow.americana", "com.yowindow.sky", "com.yowindow.village2")) {
            assertEquals(id, 0, LandscapeInfoCollection.get(id).trialDaysCounter)
        }
    }
}
