package app.ads

import core.Clock
import core.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo

object TrialHelper {
    fun applyTrial(landscapeInfo: LandscapeInfo, extended: Boolean) {
        landscapeInfo.rewardedTrial = true
        if (extended) {
            //three trial days, timestamp reset
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0L
        } else {
            //one trial day, timestamp moved back by a day less five minutes (less one minute when the flag is set)
            landscapeInfo.trialDaysCounter = 1
            // The timestamp is now − 86,400,000 + 300,000 ms, which is 86,100,000 ms (23 h 55 min)
            // in the past.
            landscapeInfo.trialTimestamp = Clock.now() - 24 * 60 * 60 * 1000 + 5 * 60 * 1000
            if (DebugFlags.enabled) {
                // With the flag set, it is instead 86,340,000 ms (23 h 59 min) back.
                landscapeInfo.trialTimestamp = Clock.now() - 24 * 60 * 60 * 1000 + 1 * 60 * 1000
            }
        }
        // Runs once in both branches, after every field has been set.
        landscapeInfo.apply()
    }

    /**
     * Counts the trial days gone since the trial timestamp (a trial not started yet starts now):
     * each full day takes one from trialDaysCounter. True once no day is left (the trial is over).
     */
    fun countTrialDays(landscapeInfo: LandscapeInfo): Boolean {
        val day = 24 * 60 * 60 * 1000L
        if (landscapeInfo.trialTimestamp == 0L) landscapeInfo.trialTimestamp = Clock.now()
        val days = (Clock.now() - landscapeInfo.trialTimestamp) / day
        if (days > 0) {
            landscapeInfo.trialDaysCounter = maxOf(0, landscapeInfo.trialDaysCounter - days.toInt())
            landscapeInfo.trialTimestamp += days * day
        }
        landscapeInfo.apply()
        return landscapeInfo.trialDaysCounter == 0
    }
}
