/*
 * Holds the showcase groups and the local new and notified flags of each, which live in
 * showcase_local.json. readShowcaseDatabase downloads the groups with LoadShowcaseTask when the
 * list is empty, and calls readLocalState once that task finishes. readLocalState applies the
 * saved flags, sets isLoaded and dispatches onReadShowcaseFinished. writeAsync saves the flags on
 * a new thread.
 */
package yo.lib.mp.model.landscape.showcase

import core.ContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Signal
import java.io.File

/**
 * The showcase groups on this device and the local state (new, notified) of each, kept in
 * showcase_local.json of the files folder.
 */
class ShowcaseRepository {
    val showcaseModel = ShowcaseModel()
    val onReadShowcaseFinished = Signal<Any?>()

    private val file: File
        get() = File(ContextHolder.getContext().filesDir, "showcase_local.json")

    /** Loads the groups from the server's showcase first when there are none; finishes on [onReadShowcaseFinished]. */
    fun readShowcaseDatabase() {
        if (showcaseModel.groups.isEmpty()) {
            val task = yo.lib.mp.model.landscape.LoadShowcaseTask()
            task.onFinishCallbackFun = { readLocalState() }
            task.start()
        } else readLocalState()
    }

    private fun readLocalState() {
        val f = file
        if (f.exists()) {
            val json = Json.parseToJsonElement(f.readText()).jsonObject
            for (group in showcaseModel.groups) {
                // A group missing from the file keeps the flags it has. A missing key falls back
                // to new and not notified.
                val o = json[group.groupId.toString()]?.jsonObject ?: continue
                group.localModel.isNew = o["isNew"]?.jsonPrimitive?.boolean ?: true
                group.localModel.isNotified = o["isNotified"]?.jsonPrimitive?.boolean ?: false
            }
        }
        showcaseModel.isLoaded = true
        onReadShowcaseFinished.dispatch(null)
    }

    fun writeAsync() {
        val json = JsonObject(showcaseModel.groups.associate {
            it.groupId.toString() to JsonObject(mapOf("isNew" to JsonPrimitive(it.localModel.isNew), "isNotified" to JsonPrimitive(it.localModel.isNotified)))
        })
        // The text is built on the calling thread, so changes made to the groups after this call
        // do not reach this write.
        val text = json.toString()
        val f = file
        Thread { f.writeText(text) }.start()
    }
}
