package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task

/** Loads the landscape showcase (the catalogue's categories). */
class LoadShowcaseTask : Task() {
    companion object {
        /** The app version code that brought the showcase introduction; set by the host. */
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
    }
}
