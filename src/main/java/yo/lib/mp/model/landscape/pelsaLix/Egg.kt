package yo.lib.mp.model.landscape.pelsaLix

/**
 * One egg of the hunt, number [index], hidden in the landscape [landscapeId]; finding it tells
 * its model.
 */
class Egg internal constructor(private val model: PelsaLixModel, val index: Int, val landscapeId: String) {
    var isFound = false
        set(value) {
            if (field == value) return
            field = value
            if (value) model.eggFound(this)
        }

    internal fun clearFound() {
        isFound = false
    }
}
