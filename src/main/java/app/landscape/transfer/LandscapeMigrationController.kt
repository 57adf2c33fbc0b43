/*
 * Runs one MigrationTask at a time. It shows progress before the task starts, and when the task
 * finishes it hides progress, copies the task's data into migrationData and calls
 * onMigrationFinished. Both callbacks must be assigned before startMigration. cancelMigration
 * detaches the finish listener and forgets the task, so no callback fires afterwards and a new
 * migration may start.
 */
package app.landscape.transfer

import app.thread.ThreadCheck
import core.Logger
import migration.MigrationTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LandscapeMigrationController {
    private var migrationTask: MigrationTask? = null
    lateinit var onMigrationFinished: () -> Unit
    lateinit var onProgressVisibilityChanged: (Boolean) -> Unit
    var migrationData: Map<String, Any> = HashMap<String, Any>()

    fun cancelMigration() {
        val task = this.migrationTask ?: return
        task.onFinishSignal.clear()
        this.migrationTask = null
    }

    fun startMigration() {
        Logger.d("LandscapeMigrationController", "migrateToStorage")
        // A second start while a task is held throws IllegalStateException.
        check(migrationTask == null) { "myTask is NOT null" }
        ThreadCheck.checkThread()
        onProgressVisibilityChanged.invoke(true)
        val myTask = MigrationTask()
        myTask.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                onProgressVisibilityChanged.invoke(false)
                migrationData = myTask.data
                migrationTask = null
                onMigrationFinished.invoke()
            }
        })
        this.migrationTask = myTask
        myTask.start()
    }
}
