package rs.lib.mp.file

import core.Logger
import java.io.File
import java.io.IOException

object BinaryWriter {
    /**
     * Writes the bytes to the path, making its folder; false when the write fails.
     */
    @JvmStatic
    fun write(path: String, data: ByteArray): Boolean = try {
        File(path).absoluteFile.parentFile?.mkdirs()
        File(path).writeBytes(data)
        true
    } catch (e: IOException) {
        Logger.warn("BinaryWriter.write(), path=$path, $e")
        false
    }
}
