/*
 * Keeps the debug menu's entries, built from a fixed list of id and title pairs. loadItems clears
 * the list before adding, so calling it again does not duplicate rows. getItems returns the same
 * list, which stays empty until loadItems runs.
 */
package yo.ui

import androidx.lifecycle.ViewModel
import ui.SimpleMenuItem

/** The debug menu's items (id and title); loadItems() fills them. */
class DebugViewModel : ViewModel() {
    private val items = ArrayList<SimpleMenuItem>()

    fun loadItems() {
        items.clear()
        for ((id, title) in ITEMS) items.add(SimpleMenuItem(id, title))
    }

    fun getItems(): List<SimpleMenuItem> = items

    companion object {
        private val ITEMS = listOf(
            "yoServer" to "YoServer URL", "mapServer" to "Map server URL", "rootDomain" to "Root domain",
            "timeSwipeTutorial" to "Time swipe tutorial", "newLandscapesGuide" to "New landscapes guide",
            "cleanLandscapeCache" to "Clean landscape cache", "oldLandscapeOrganizer" to "Old landscape organizer",
            "rainNotification" to "Rain notification", "temperatureLeapNotification" to "Temperature leap notification",
            "checkShowcaseUpdates" to "Check showcase updates", "discardUnlimited" to "Discard unlimited",
            "test2" to "Test 2", "gc" to "GC", "dumpMemory" to "Dump memory", "dumpDeviceInfo" to "Dump device info",
            "dumpSpriteTree" to "Dump sprite tree", "dumpOptions" to "Dump options"
        )

        /**
         * These ids match keys in ITEMS, so callers can find those entries without repeating the
         * strings.
         */
        fun getYoServerId(): String = "yoServer"
        fun getMapServerId(): String = "mapServer"
        fun getRootDomainId(): String = "rootDomain"
    }
}
