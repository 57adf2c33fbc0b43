package f6

/**
 * The regions of a texture atlas as its description file lists them, an XML file of
 * `<SubTexture name=".." x=".." y=".." width=".." height=".." frameWidth=".." frameHeight=".."/>`
 * elements. Values are kept as the file's strings; the frame size (the region's size before
 * trimming) may be missing, as may the position of the picture's container (containerX, containerY).
 */
class AtlasData(private val regions: List<Region>) {
    class Region(private val attributes: Map<String, String>) {
        fun name(): String = attributes["name"] ?: ""
        fun x(): String? = attributes["x"]
        fun y(): String? = attributes["y"]
        fun width(): String? = attributes["width"]
        fun height(): String? = attributes["height"]
        fun originalWidth(): String? = attributes["frameWidth"]
        fun originalHeight(): String? = attributes["frameHeight"]
        /** Where the container that holds the picture stands in its parent (placeholder art places its parts so); null when not given. */
        fun containerX(): String? = attributes["containerX"]
        fun containerY(): String? = attributes["containerY"]
    }

    fun regionCount(): Int = regions.size

    fun region(i: Int): Region = regions[i]

    companion object {
        private val ELEMENT = Regex("<SubTexture\\b([^>]*)/?>")
        private val ATTRIBUTE = Regex("(\\w+)\\s*=\\s*\"([^\"]*)\"")

        /**
         * The regions of an atlas description, in file order.
         */
        @JvmStatic
        fun parse(xml: String): AtlasData {
            val list = ELEMENT.findAll(xml).map { element ->
                Region(ATTRIBUTE.findAll(element.groupValues[1]).associate { it.groupValues[1] to it.groupValues[2] })
            }.toList()
            return AtlasData(list)
        }
    }
}
