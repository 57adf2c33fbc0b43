package migration

import core.ContextHolder
import java.io.File
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Moves the landscapes the user made from the app's own folder (landscape/my) into the storage
 * folder the user picked; each one is removed here once copied.
 */
class StorageMigrationTask : Task() {
    var movedCount = 0
        private set

    override fun doRun() {
        val target = YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY) ?: return
        val resolver = ContextHolder.getContext().contentResolver
        for (dir in ownDir().listFiles()?.filter { it.isDirectory } ?: return) {
            val copy = target.findFile(dir.name) ?: target.createDirectory(dir.name) ?: continue
            var ok = true
            for (file in dir.listFiles() ?: emptyArray()) {
                val doc = copy.findFile(file.name) ?: copy.createFile("application/octet-stream", file.name)
                val out = doc?.let { resolver.openOutputStream(it.uri, "wt") }
                if (out == null) {
                    ok = false
                    continue
                }
                out.use { s -> file.inputStream().use { it.copyTo(s) } }
            }
            if (ok && dir.deleteRecursively()) movedCount++
        }
    }

    companion object {
        private fun ownDir(): File = File(ContextHolder.getContext().filesDir, "landscape/my")

        /** Landscapes wait in the app's folder while a storage folder is set up. */
        @JvmStatic
        fun isNeeded(): Boolean =
            YoStorage.landscapeStorage.isInitialized() && ownDir().listFiles()?.any { it.isDirectory } == true
    }
}
