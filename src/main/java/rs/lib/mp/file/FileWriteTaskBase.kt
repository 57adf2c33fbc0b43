package rs.lib.mp.file

import rs.lib.mp.task.Task

/**
 * A task that writes the given bytes.
 */
abstract class FileWriteTaskBase(val data: ByteArray) : Task()
