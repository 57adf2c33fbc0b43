package rs.lib.mp.file

/**
 * Makes the tasks that load a file's bytes ("assets://a.zip:entry", "assets://path" or a file
 * path); the bytes are in the task's data once it has finished.
 */
object FileTasks {
    fun create(path: String): FileLoadTask = FileLoadTask(path)
}
