package fb

import platform.ResourcePath

/**
 * Creates the tasks that load FlatBuffers files.
 */
object FbLoadTaskFactory {
    @JvmStatic
    fun createLoadTask(path: ResourcePath, tableType: String): FbLoadTask = FbLoadTask(path, tableType)
}
