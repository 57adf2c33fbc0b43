/*
 * Chooses the load task for a landscape id. Ids starting with # are rejected, absolute paths
 * become file URIs, plain non-URI ids go to LandscapeClassLoadTask, and everything else goes to
 * PhotoLandscapeLoadTask.
 */
package landscape

import app.thunder.ColorTransformHelper
import rs.lib.mp.file.isUri
import crash.CrashReporter as ErrorReporter

object LandscapeTaskFactory {
    @JvmStatic
    fun create(context: ColorTransformHelper, landscapeId: String): LandscapeTaskBase {
        var id = landscapeId
        if (id.startsWith("#")) {
            ErrorReporter.setCustomKey("landscapeId", id)
            throw IllegalArgumentException("unexpected landscape id")
        }
        if (id.startsWith("/")) {
            // Absolute paths are loaded as local files
            id = "file://" + id
        } else if (!isUri(id)) {
            return LandscapeClassLoadTask(context, id)
        }
        return PhotoLandscapeLoadTask(context, id)
    }
}
