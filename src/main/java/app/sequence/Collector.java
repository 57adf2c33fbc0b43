/*
 * A coroutine-style collector. collect turns a sequence into its iterator and hands all emission
 * to the subclass's emitAll; emit is the subclass's hook for a single value.
 */
package app.sequence;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

public abstract class Collector {
    public final Object collect(Sequence sequence, Continuation continuation) {
        Object emitAllResult = emitAll(sequence.iterator(), continuation);
        // A suspended emission is passed through; otherwise the call completes with Unit.
        return emitAllResult == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? emitAllResult : Unit.INSTANCE;
    }

    public abstract Object emitAll(Iterator iterator, Continuation continuation);

    public abstract Object emit(Object value, Continuation continuation);
}
