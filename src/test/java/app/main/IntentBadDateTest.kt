package app.main

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

/** A date or time extra that is no date is left unset, as a missing one, not rolled over to another day. */
@RunWith(RobolectricTestRunner::class)
class IntentBadDateTest {
    @Test
    fun dateAndTimeOutOfRangeAreLeftUnset() {
        val input = IntentInputParser().apply {
            parseIntent(Intent(Intent.ACTION_MAIN).putExtra("date", "2027-99-99").putExtra("time", "2026-13-45T99:99"))
        }
        assertTrue(TimeUtils.isUnset(input.date) && TimeUtils.isUnset(input.time) && input.isDefaultLaunch)
    }
}
