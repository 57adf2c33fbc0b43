/*
 * Tests the listener lists of this package, plus RewardState from app.values, by recording every
 * listener call into a list and asserting the exact sequence. The tests cover call order, one-time
 * listeners, plain-function subscriptions, value-change filtering and type-keyed routing. They
 * also check how adds, removals, clear and nested dispatches made from inside a running dispatch
 * take effect. Each test builds its own signal, so no state is shared between them.
 */
package rs.lib.mp.event

import app.values.RewardState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalTest {
    @Test
    fun dispatchCallsListenersInOrderAndOnceListenersOnlyOnce() {
        val signal = Signal<String>()
        val calls = ArrayList<String>()
        signal.add { calls.add("a:$it") }
        // The one-time listener sits between two permanent ones, so the first dispatch calls it in
        // its place and the second dispatch must skip it without disturbing the order of a and b.
        signal.addOnce(EventListener { calls.add("once:$it") })
        signal.add { calls.add("b:$it") }
        signal.dispatch("1")
        signal.dispatch("2")
        // Traced: dispatch "1" gives a:1, once:1, b:1; dispatch "2" gives only a:2, b:2 because
        // the one-time listener is gone.
        assertEquals(listOf("a:1", "once:1", "b:1", "a:2", "b:2"), calls)
    }

    @Test
    fun removalDuringDispatchSkipsLaterListenerAndAddedListenerWaitsForNextDispatch() {
        val signal = MpSignal()
        val calls = ArrayList<String>()
        // lateinit lets the first listener's lambda refer to second before second is assigned; it
        // is set before any dispatch runs.
        lateinit var second: EventListener<Any?>
        val late = EventListener<Any?> { calls.add("late") }
        // During the pass, this listener removes one that comes after it and adds a new one. The
        // test expects the removed one to be skipped at once and the added one to be held back
        // until the next dispatch.
        signal.addListener { calls.add("first"); signal.removeListener(second); signal.addListener(late) }
        second = EventListener { calls.add("second") }
        signal.addListener(second)
        signal.dispatch()
        assertEquals(listOf("first"), calls)
        assertFalse(signal.hasListener(second))
        calls.clear()
        signal.dispatch()
        // "late" appears once here, even though the first listener adds it again during this pass.
        assertEquals(listOf("first", "late"), calls)
    }

    @Test
    fun clearOrANestedDispatchDuringADispatchLeavesTheOuterLoopWhole() {
        val signal = MpSignal()
        val calls = ArrayList<String>()
        // Clearing from inside the first listener must stop b from running in the same pass, and
        // must leave no listeners behind.
        signal.addListener { calls.add("a"); signal.clear() }
        signal.addListener { calls.add("b") }
        signal.dispatch()
        assertEquals(listOf("a"), calls)
        assertFalse(signal.hasListeners())
        // a one-time listener fired in a nested dispatch leaves the list when the outer one ends
        val nested = MpSignal()
        var depth = 0
        // The depth counter makes only the first call of x re-dispatch, so the nesting goes
        // exactly one level deep.
        nested.addListener { calls.add("x"); if (depth++ == 0) nested.dispatch() }
        nested.addOnce(EventListener<Any?> { calls.add("once") })
        nested.addListener { calls.add("y") }
        calls.clear()
        nested.dispatch()
        // Traced: outer x, then nested x, once, y, then back in the outer pass once is skipped (it
        // already fired) and y runs, giving x, x, once, y, y.
        assertEquals(listOf("x", "x", "once", "y", "y"), calls)
    }

    @Test
    fun subscribeAndRemoveFunctionAndEventCompletion() {
        val signal = MpSignal()
        var count = 0
        val f: (Any?) -> Unit = { count++ }
        // hasFunction and removeFunction look up the same function reference f, so a different
        // lambda with the same body would not match.
        signal.subscribe(f)
        assertTrue(signal.hasFunction(f))
        var completed = false
        // The test expects dispatchComplete to be called on the event once the listeners have run;
        // count reaches 1 here and stays there after f is removed.
        signal.dispatch(object : Event("e") {
            override fun dispatchComplete() {
                completed = true
            }
        })
        signal.removeFunction(f)
        signal.dispatch()
        assertEquals(1, count)
        assertTrue(completed)
        assertFalse(signal.hasListeners())
    }

    @Test
    fun valueSignalDispatchesOnlyOnChange() {
        // The value starts at 1, so setting 1 dispatches nothing, setting 2 dispatches 2, and
        // setting 2 again dispatches nothing.
        val signal = ValueSignal(1)
        val seen = ArrayList<Any?>()
        signal.addListener { seen.add(it) }
        signal.value = 1
        signal.value = 2
        signal.value = 2
        assertEquals(listOf<Any?>(2), seen)
    }

    @Test
    fun eventDispatcherRoutesByTypeAndSetsTarget() {
        val dispatcher = object : EventDispatcher() {}
        val got = ArrayList<String?>()
        val listener = EventListener<Any?> { got.add((it as Event).type) }
        // Listeners are keyed by the event's type string, so the "move" event at the next dispatch
        // reaches nobody.
        dispatcher.addEventListener("tap", listener)
        val event = Event("tap")
        dispatcher.dispatchEvent(event)
        dispatcher.dispatchEvent(Event("move"))
        // dispatchEvent stores the dispatcher as the event's target.
        assertSame(dispatcher, event.target)
        dispatcher.removeEventListener("tap", listener)
        dispatcher.dispatchEvent(Event("tap"))
        assertEquals(listOf<String?>("tap"), got)
        assertFalse(dispatcher.hasListeners("tap"))
    }

    @Test
    fun rewardStateReAddDuringDispatchCancelsRemovalAndOnceRemovesAfterCall() {
        val state = RewardState()
        val calls = ArrayList<String>()
        lateinit var b: EventListener<Any?>
        // a removes b and re-adds it within the same pass. The test expects b still to run in that
        // pass and to appear only once in the next one, so the re-add cancels the pending removal
        // rather than adding a second copy.
        val a = EventListener<Any?> { calls.add("a"); state.removeListener(b); state.addListener(b) }
        b = EventListener { calls.add("b") }
        state.addListener(a)
        state.addListener(b)
        state.addOnce(EventListener { calls.add("once") })
        state.dispatch()
        state.dispatch()
        // The one-time listener fires only in the first dispatch.
        assertEquals(listOf("a", "b", "once", "a", "b"), calls)
    }
}
