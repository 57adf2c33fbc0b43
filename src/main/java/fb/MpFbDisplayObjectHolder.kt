package fb

/**
 * Attached as data to a display object built from a sprite tree node, so that children of that
 * node can later be built and inserted into it in node order.
 */
class MpFbDisplayObjectHolder(private val dob: MpFbDisplayObject) {
    fun getDob(): MpFbDisplayObject = dob

    fun findChild(key: String): MpFbDisplayObject? = dob.findChild(key)
}
