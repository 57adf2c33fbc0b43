package b4

import core.Clock
import rs.lib.mp.thread.ThreadController

/** Thread controllers the file tasks run on. */
object m1 {
    /** The calling thread's controller. */
    val c: ThreadController
        get() = Clock.thread()
}
