package yo.lib.mp.model.landscape.showcase

/** A landscape of a showcase group as the server lists it: its short id and thumbnail file name. */
class ShowcaseLandscapeModel(val id: Long, val thumbnailFileName: String? = "thumbnail.jpg")
