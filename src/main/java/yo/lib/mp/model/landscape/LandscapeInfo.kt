package yo.lib.mp.model.landscape

import rs.lib.mp.event.Signal

/**
 * One landscape of the catalogue: its id (a native id such as "com.yowindow.village", or the
 * file/content URL of a landscape on the device), its manifest once loaded, where its files lie,
 * and its trial state. A landscape with a trial day counter is locked once the trial is over;
 * rewardedTrial marks a trial earned by watching a video.
 */
class LandscapeInfo(val id: String) {
    private var _manifest: LandscapeManifest? = null

    var manifest: LandscapeManifest
        get() = checkNotNull(_manifest) { "LandscapeInfo.manifest is not loaded, id=$id" }
        set(value) {
            _manifest = value
        }

    val hasManifest: Boolean
        get() = _manifest != null

    /** The folder of the landscape's files on this device, when it has one. */
    var localPath: String? = null

    /** Days the trial lasts; 0 means the landscape has no trial (or the trial is used up). */
    var trialDaysCounter = 0

    /** When the trial started (ms since the epoch); 0 when it has not started. */
    var trialTimestamp = 0L

    var rewardedTrial = false

    /** Dispatched by apply() after the info was changed. */
    val onChange = Signal<LandscapeInfo>()

    /** Tells the listeners that the changes made to this info are complete. */
    fun apply() {
        onChange.dispatch(this)
    }
}
