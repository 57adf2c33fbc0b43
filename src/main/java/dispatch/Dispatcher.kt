package dispatch

/** Whether the host dispatches its work (off in tools that only read the model). */
object Dispatcher {
    @JvmField
    var enabled = false
}
