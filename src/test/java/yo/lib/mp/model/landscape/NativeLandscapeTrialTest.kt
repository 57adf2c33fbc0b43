/*
 * Loads the built-in landscape infos and checks their manifests and trial counters. Station and
 * Ocean get seven trial days without a rewarded trial, and the other landscapes checked have none.
 */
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
    /** The id of the built-in landscape of that name. */
    private fun idOf(name: String): String = LandscapeInfoCollection.getAll().first { it.manifest.name == name }.id

    @Test
    fun nativeLandscapesLoadWithTheirTrials() {
        // load() fills LandscapeInfoCollection, and idOf searches that collection, so this call
        // must come first.
        NativeLandscapeInfos.load()
        val village = LandscapeInfoCollection.get(idOf("Village"))
        assertEquals("Village", village.manifest.name)
        assertEquals(785, village.manifest.defaultView.horizonLevel)
        // A counter of 0 means the landscape has no trial.
        assertEquals(0, village.trialDaysCounter)
        assertTrue(village.manifest.isSealed)

        for (id in listOf(idOf("Station"), idOf("Ocean"))) {
            val info = LandscapeInfoCollection.get(id)
            assertEquals(7, info.trialDaysCounter)
            assertFalse(info.rewardedTrial)
        }
        val ocean = LandscapeInfoCollection.get(idOf("Ocean"))
        assertEquals(3, ocean.manifest.propertiesUi!!.items.size)
        for (id in listOf("Town", "Americana", "Sky", "Experiment").map { idOf(it) }) {
            // The id serves as the failure message, naming the landscape that broke the rule.
            assertEquals(id, 0, LandscapeInfoCollection.get(id).trialDaysCounter)
        }
    }
}
