package yo.lib.mp.model.location.moment

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.FunctionSignal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Moment

/**
 * The clock the moment's scenes run by: [time] is the time now (ms), and [changes] tells when the
 * moment's time was set (e.g. picked by the user) or went live again, a jump for the scenes; it
 * tells it on the scenes' thread ([thread], when they have one).
 */
class MomentClock(moment: Moment, thread: () -> ThreadController?) {
    val time: Long
        get() = Clock.now()

    val changes = FunctionSignal<Any?>()

    init {
        moment.onChange.add(EventListener<Any?> { e ->
            if ((e as? Event)?.type == Moment.TICK) return@EventListener
            thread()?.runOrPost { changes.dispatch(e) } ?: changes.dispatch(e)
        })
    }
}
