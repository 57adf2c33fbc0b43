package fbformat

import fb.FbLoadTask
import platform.ResourcePath
import rs.lib.mp.task.Task

/**
 * One armature file to load: a task that reads and parses it (through FbLoadTask, as
 * [tableType]), with a name and parameters that its owner attaches.
 */
class FbArmatureSource(path: ResourcePath, tableType: String) : Task() {

    /**
     * Values attached to a source by its owner, by key.
     */
    class Params {
        private val values = HashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            values[key] = value
        }

        fun getFloatOrNull(key: String): Float? = (values[key] as? Number)?.toFloat()
    }

    private val loadTask = FbLoadTask(path, tableType)
    private val params = Params()

    init {
        name = "FbArmatureSource, path=$path"
        add(loadTask)
    }

    fun setParam(key: String, value: Any?) {
        params.put(key, value)
    }

    fun getData(): Params = params

    /**
     * The parsed file once loaded (an MpFbArmature for "FbArmature").
     */
    fun getArmatureSource(): Any = checkNotNull(loadTask.getResult()) { "FbArmatureSource, not loaded, name=$name" }
}
