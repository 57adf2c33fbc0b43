/*
 * Persists which unit system is selected, plus the full custom definition when the selection is
 * "custom". Reading resolves the id and, when the id is unknown, logs it and falls back to "us".
 * It then defers selection and listener registration to a post on the clock thread. Once that
 * listener is attached, any unit system change invalidates the options.
 */
package yo.lib.mp.model.options

import core.Clock
import core.Logger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.getObject
import rs.lib.mp.json.getString
import rs.lib.mp.json.putString
import units.UnitSystemManager

object UnitSystemOptions: OptionsNode("unitSystem") {
    override fun doReadJson(json: JsonObject?) {
        var id = json.getString("selected") ?: UnitSystemManager.defaultId()
        var unitSystem = UnitSystemManager.find(id)
        if (unitSystem == null) {
            Logger.error("Unexpected unit system, id=$id")
            id = "us"
            unitSystem = UnitSystemManager.find(id) ?: error("Required value was null.")

        }
        // Custom data is read only for the custom id with non-null JSON; a missing sub-object is
        // logged and the unit system is left as it was.
        if (id == "custom" && json != null) {
            val customNode = json.getObject("customUnitSystem")
            if (customNode == null) {
                Logger.error("customUnitSystem node missing")
            } else {
                unitSystem.readJson(customNode)
                unitSystem.validate()
            }
        }
        Clock.thread().post {
            UnitSystemManager.select(id)
            UnitSystemManager.changeEvent.addListener(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystemManager.current()
        val selected = unitSystem.id()
        parent.putString("selected", selected)
        // For example, selected=custom makes the output gain a customUnitSystem object filled by
        // the unit system itself.
        if (selected == "custom") {
            val subDst = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(subDst)
            unitSystem.writeJson(subDst)
        }
    }

    private val onUnitManagerChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            invalidate()
        }
    }
}
