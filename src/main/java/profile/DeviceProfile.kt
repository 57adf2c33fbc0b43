package profile

import rs.lib.mp.event.Signal
import yo.widget.WidgetController

/** What runs on the device for the app; [Snapshot] holds its home-screen widget controllers. */
class DeviceProfile {
    val snapshot = Snapshot()

    /** The widget controllers by id; [controllerAdded] tells the id of each one added. */
    class Snapshot {
        private val controllers = LinkedHashMap<Int, WidgetController>()

        @JvmField
        val controllerAdded = Signal<Int>()

        fun add(controller: WidgetController) {
            val id = controller.getWidgetId()
            controllers[id] = controller
            controllerAdded.dispatch(id)
        }

        fun remove(id: Int) = controllers.remove(id)

        fun getController(id: Int): WidgetController? = controllers[id]

        fun getFirstWidget(): WidgetController? = controllers.values.firstOrNull()

        /** The widget update service started: the widgets are drawn anew. */
        fun onServiceStart() {
            for (c in controllers.values) c.updateIfIdle()
        }
    }
}
