package app.landscape.photo

import app.water.WaterLoadTask
import landscape.LandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent

class PhotoLandscapeView {

    /**
     * Registers every task carried by a TaskEvent with view, so view tracks it.
     */
    class TaskEventForwarder(private val view: LandscapeView) : EventListener {
        fun onTaskEvent(event: Event) {
            val task = (event as TaskEvent).task
            view.addTask(task)
        }

        override fun onEvent(value: Any?) {
            onTaskEvent(value as Event)
        }
    }

    class OptionsChangeAdapter(private val receiver: PhotoLandscapeView) : (Event) -> Unit {
        override fun invoke(event: Event) {
            receiver.onOptionsChange(event)
        }
    }

    class OptionsChangeAdapterC(private val receiver: PhotoLandscapeView) : (Event) -> Unit {
        override fun invoke(event: Event) {
            receiver.onOptionsChange(event)
        }
    }

    class TaskFinishHandler(
        private val outer: PhotoLandscapeView,
        private val waterTask: WaterLoadTask,
    ) : (TaskEvent) -> Unit {
        /**
         * The finished task's layer is applied only when non-null; outer.waterTask is cleared last
         * in every case.
         */
        override fun invoke(it: TaskEvent) {
            outer.waterLayer = waterTask.waterLayer
            if (outer.waterTask == null) {
                outer.createWaterTask()
            }
            outer.waterLayer?.let { outer.applyWaterLayer(it) }
            outer.waterTask = null
        }
    }
}
