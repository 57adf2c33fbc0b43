package app.ads

import core.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Trials a user gets for a landscape by watching a video: three days from the start, or the last
 * minutes of a one-day trial.
 */
@RunWith(RobolectricTestRunner::class)
class TrialHelperTest {
    @Test
    fun extendedTrialGivesThreeDaysFromTheStart() {
        val info = LandscapeInfo("test.station")
        info.trialTimestamp = 12345L
        var applied = 0
        info.onChange.add(EventListener { applied++ })
        TrialHelper.applyTrial(info, true)
        assertTrue(info.rewardedTrial)
        assertEquals(3, info.trialDaysCounter)
        assertEquals(0L, info.trialTimestamp)
        assertEquals(1, applied)
    }

    @Test
    fun shortTrialIsADayThatStartedNearlyADayAgo() {
        val info = LandscapeInfo("test.ocean")
        val before = Clock.now()
        TrialHelper.applyTrial(info, false)
        val after = Clock.now()
        assertTrue(info.rewardedTrial)
        assertEquals(1, info.trialDaysCounter)
        // 23 h 55 min back (23 h 59 min with the debug flag)
        val back = if (core.DebugFlags.enabled) 86_340_000L else 86_100_000L
        assertTrue(info.trialTimestamp >= before - back)
        assertTrue(info.trialTimestamp <= after - back)
    }
}
