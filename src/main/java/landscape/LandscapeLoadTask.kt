package landscape

import android.net.Uri
import main.LandscapeContext
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Loads a landscape by its id; a landscape file given by uri (content or file) goes by its url as
 * id. The landscape is known to the catalogue (LandscapeInfoCollection) once the task finishes.
 */
open class LandscapeLoadTask(val landscapeId: String) : Task() {
    constructor(uri: Uri) : this(uri.toString())

    /** Loads [landscapeId] into [context]: its host shows the landscape once loaded. */
    constructor(context: LandscapeContext, landscapeId: String) : this(landscapeId) {
        onFinishSignal.add { if (isSuccess) context.host.setLandscape(landscapeId) }
    }

    override fun doRun() {
        if (LandscapeInfoCollection.getOrNull(landscapeId) == null) {
            LandscapeInfoCollection.put(LandscapeInfo(landscapeId))
        }
    }
}
