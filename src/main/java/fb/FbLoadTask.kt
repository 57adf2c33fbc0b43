package fb

import platform.ResourcePath
import rs.lib.mp.RsError
import rs.lib.mp.file.TextFileReader
import rs.lib.mp.task.Task

/**
 * Reads a FlatBuffers file and parses its root table of the given type; the result is there once
 * the task has finished with success.
 */
class FbLoadTask(val path: ResourcePath, val tableType: String) : Task() {
    private var result: Any? = null

    init {
        name = "FbLoadTask, path=$path"
    }

    fun getResult(): Any? = result

    override fun doRun() {
        val bytes = TextFileReader.open(path.uri)?.use { it.readBytes() }
        if (bytes == null) {
            errorFinish(RsError("loadError", "Can't read file, path=$path"))
            return
        }
        result = try {
            parse(bytes)
        } catch (e: RuntimeException) {
            errorFinish(RsError("parseError", "Can't parse $tableType, path=$path, $e"))
            return
        }
    }

    private fun parse(bytes: ByteArray): Any = when (tableType) {
        "FbDisplayObject" -> MpFbDisplayObject.fromBytes(bytes)
        "FbArmature" -> dragonbones.MpFbArmature.fromBytes(bytes)
        else -> throw IllegalArgumentException("unknown table type $tableType")
    }
}
