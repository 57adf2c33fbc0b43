package yo.lib.mp.model.landscape.showcase

/** What the server says of a showcase group. */
class ServerGroupModel(val name: String, val landscapes: List<ShowcaseLandscapeModel>)

/** What this device keeps of a showcase group: whether it is new and whether the user was told. */
class LocalGroupModel(var isNew: Boolean = true, var isNotified: Boolean = false)

/** A group (category) of the landscape showcase. */
class GroupModel(val groupId: Long, val serverModel: ServerGroupModel, val localModel: LocalGroupModel = LocalGroupModel())

class ShowcaseModel {
    val groups = mutableListOf<GroupModel>()
    var isLoaded = false
}
