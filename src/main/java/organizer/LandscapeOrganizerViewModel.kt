package organizer

import androidx.lifecycle.ViewModel

/**
 * State of the landscape organizer screen that outlives its configuration changes; [isDebug]
 * shows the organizer's debug entries.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    var isDebug = false
}
