/*
 * Keeps a tree of named option groups, each reading and writing one JSON object nested under its
 * parent by name. readJson and writeJson run the node's own hook first, then recurse into children
 * in the order they were added. A setter change calls invalidate, which forwards to
 * YoModel.options, except while that same node is inside its doReadJson.
 */
package yo.lib.mp.model.options

import core.Clock
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getObject
import rs.lib.mp.json.putObject
import yo.lib.mp.model.YoModel

open class OptionsNode(val name: String) {
    private var isReading = false
    private val children = ArrayList<OptionsNode>()

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    open fun invalidate() {
        if (isReading) return
        YoModel.options.invalidate()
    }

    /**
     * The property argument is unused; equality of the two values alone decides.
     */
    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue != oldValue) {
            invalidate()
        }
    }

    protected fun <T> invalidateOnChange(oldValue: T, newValue: T) {
        if (newValue != oldValue) {
            invalidate()
        }
    }

    fun readJson(json: JsonObject?) {
        isReading = true
        doReadJson(json)
        isReading = false
        children.forEach {
            val childJson = json.getObject(it.name)
            it.readJson(childJson)
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Clock.thread().assertThread()
        doWriteJson(parent)
        children.forEach {
            val map = LinkedHashMap<String, JsonElement>()
            it.writeJson(map)
            // Children that wrote nothing leave no empty object in the parent.
            if (map.isNotEmpty()) {
                parent.putObject(it.name, JsonObject(map))
            }
        }
    }

    protected open fun doReadJson(json: JsonObject?) {}
    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {}
}
