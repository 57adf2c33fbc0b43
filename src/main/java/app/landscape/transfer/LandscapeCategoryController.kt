package app.landscape.transfer

import app.settings.SettingsState
import config.AppConfig
import rs.lib.mp.event.ValueSignal
import ui.CategoryItem
import ui.UnlockEvent

class LandscapeCategoryController {
    var enabled: Boolean = false
    var changed: Boolean = false
    var pending: Boolean = false
    private var index: Int = 0
    private var pendingCallback: (() -> Unit)? = null
    var locationName: String = ""

    val settingsSignal = ValueSignal<SettingsState?>(SettingsState())
    val listSignal = ValueSignal<UnlockEvent>(UnlockEvent(false))

    /**
     * The items are rebuilt on each call, so they always reflect the current locationName.
     */
    private fun createCategoryItems(): Array<CategoryItem> {
        return arrayOf(locationName, AppConfig.localize("Everywhere I go")).mapIndexed { index, it ->
            CategoryItem(index, it)
        }.toTypedArray()
    }

    private fun createSettings(): SettingsState {
        val settings = SettingsState()
        settings.enabled = this.enabled
        if (settings.enabled) {
            val locationName = getCurrentLocationName()
            settings.value = locationName
        }
        return settings
    }

    /**
     * Any index other than 0 picks the second item, e.g. index 5 behaves like 1.
     */
    private fun getCurrentLocationName(): String {
        val items = createCategoryItems()
        return if (this.index == 0) {
            items[0].id
        } else {
            items[1].id
        }
    }

    /**
     * value is set again here even when enabled is false, so the published state always carries
     * the chosen name.
     */
    private fun saveSettings() {
        val settings = createSettings()
        settings.value = getCurrentLocationName()
        settingsSignal.value = settings
    }

    fun release() {
        settingsSignal.clear()
        listSignal.clear()
        pendingCallback = null
    }

    val selectedIndex: Int
        get() {
            return index
        }

    fun setSelectedIndex(index: Int) {
        this.index = index
        saveSettings()
    }

    fun applyChanges() {
        saveSettings()
        pendingCallback = null
    }

    fun select(index: Int) {
        val event = listSignal.value
        checkNotNull(event)
        // Compares against the list's index as it was before this call.
        changed = event.selectedIndex != index
        setSelectedIndex(index)
        pending = true
        // When keepOpen is false, a tap ends the selection: the list is hidden and the callback
        // runs. When it is true, the list stays open and only its highlighted index moves, and
        // only if the index changed.
        val wasSelecting = !event.keepOpen
        if (wasSelecting) event.visible = false
        if (!wasSelecting && changed) {
            event.selectedIndex = index
        }
        listSignal.dispatchValue()
        if (wasSelecting) {
            pendingCallback?.invoke()
            pendingCallback = null
        }
    }

    fun commit() {
        val event = listSignal.value
        checkNotNull(event)
        val index = event.selectedIndex
        event.visible = false
        listSignal.value = event
        // The index is taken from the list, e.g. index 0 with a list at 1 gives changed true.
        changed = this.index != index
        setSelectedIndex(index)
        pendingCallback?.invoke()
        pendingCallback = null
    }

    fun startNewSelection() {
        val event = UnlockEvent()
        event.visible = true
        event.keepOpen = false
        // The list opens highlighting the current choice.
        event.selectedIndex = this.index
        event.items = createCategoryItems()
        listSignal.value = event
    }

    fun refresh() {
        saveSettings()
    }
}
