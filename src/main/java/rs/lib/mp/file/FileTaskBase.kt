package rs.lib.mp.file

import rs.lib.mp.task.Task

/**
 * A task that loads a file's bytes into data.
 */
abstract class FileTaskBase : Task() {
    var data: ByteArray? = null
        private set

    protected fun onBytesLoaded(bytes: ByteArray) {
        data = bytes
    }
}
