package yo.lib.mp.model.landscape

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LocalGroupModel
import yo.lib.mp.model.landscape.showcase.ServerGroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

/**
 * Loads the landscape showcase (the catalogue's categories) from the landscape server's
 * /showcase into the groups of YoModel.showcaseRepo; a group known already keeps its local state.
 */
class LoadShowcaseTask : CompositeTask() {
    private val download = JsonDownloadTask("http://landscape." + YoModel.rootDomain + "/showcase?version=$ourShowcaseIntroductionVersionCode")

    override fun doInit() {
        add(download, false, SUCCESSIVE)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
        val groups = YoModel.showcaseRepo.showcaseModel.groups
        val known = groups.associateBy { it.groupId }
        groups.clear()
        for (g in download.jsonObject["groups"]!!.jsonArray.map { it.jsonObject }) {
            val id = g["id"]!!.jsonPrimitive.long
            val landscapes = g["landscapes"]!!.jsonArray.map { ShowcaseLandscapeModel(it.jsonObject["id"]!!.jsonPrimitive.long, it.jsonObject["thumbnail"]?.jsonPrimitive?.content) }
            groups.add(GroupModel(id, ServerGroupModel(g["name"]!!.jsonPrimitive.content, landscapes), known[id]?.localModel ?: LocalGroupModel()))
        }
    }

    companion object {
        /** The app version code that brought the showcase introduction; set by the host. */
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
    }
}
