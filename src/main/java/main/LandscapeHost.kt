package main

import landscape.LandscapeLoadTask
import rs.lib.mp.event.Signal
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** Holds the landscape the window shows; onLandscapeChange tells a switch. */
class LandscapeHost {
    class Landscape(val id: String) {
        /** The info of the landscape (its manifest, its type). */
        val mainInfo: LandscapeInfo
            get() = LandscapeInfoCollection.get(id)
    }

    /** Gives the landscape shown (see getLandscape). */
    inner class Controller {
        val landscape: Landscape
            get() = getLandscape()
    }

    val landscapeController = Controller()

    val onLandscapeChange = Signal<Any?>()
    private var landscape = Landscape(LandscapeManager.defaultLandscapeId)

    fun getLandscape(): Landscape = landscape

    fun setLandscape(id: String) {
        if (landscape.id == id) return
        landscape = Landscape(id)
        onLandscapeChange.dispatch(null)
    }

    /** The landscape chosen last, with whether it is saved; null before any choice. */
    var selection: landscape.LandscapeSelection? = null
        private set

    /** Shows the landscape of [value] (chosen by the user when [byUser]). */
    fun setSelection(value: landscape.LandscapeSelection, byUser: Boolean) {
        selection = value
        setLandscape(value.landscapeId)
    }

    /** Loads the landscape [name] and shows it once loaded; null names none. */
    fun loadLandscapeByName(name: String?) {
        if (name == null) return
        val task = LandscapeLoadTask(name)
        task.onFinishSignal.add { if (task.isSuccess) setLandscape(name) }
        task.start()
    }
}
