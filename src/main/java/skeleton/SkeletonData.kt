package skeleton

/**
 * The armatures of one skeleton file, by name. [extraScale] (null for none) is the scale of the
 * file's art relative to the skeleton, given to every slot.
 */
class SkeletonData(val name: String?, armatures: List<ArmatureData>) {
    private val armaturesByName = LinkedHashMap<String, ArmatureData>()
    var extraScale: Float? = null

    init {
        for (a in armatures) armaturesByName[a.name] = a
    }

    fun getArmatureData(name: String): ArmatureData? = armaturesByName[name]

    /**
     * Brings the shared data back to its state after loading (see ArmatureData.reset).
     */
    fun refresh() {
        for (a in armaturesByName.values) a.reset()
    }
}
