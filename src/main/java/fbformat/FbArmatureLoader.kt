package fbformat

import platform.ResourcePath

/**
 * Makes the sources that load armature files.
 */
object FbArmatureLoader {
    fun load(path: ResourcePath, tableType: String): FbArmatureSource = FbArmatureSource(path, tableType)
}
