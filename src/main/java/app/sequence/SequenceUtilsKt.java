/*
 * Static entry points for sequence helpers. Each method only forwards its arguments, in order, to
 * SequenceBuilders, SequenceFactories or SequenceOperations and returns that result unchanged.
 * Because of this, their behaviour on empty input, negative counts or reuse is whatever those
 * classes define.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class SequenceUtilsKt extends SequenceOperations {
    public static Sequence generateSequence(Function0 next) {
        return SequenceBuilders.generateSequence(next);
    }

    public static Sequence asSequence(Iterator it) {
        return SequenceFactories.asSequence(it);
    }

    public static Sequence constrainOnce(Sequence sequence) {
        return SequenceFactories.constrainOnce(sequence);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequenceOperations.asIterable(sequence);
    }

    public static Sequence drop(Sequence sequence, int n) {
        return SequenceOperations.drop(sequence, n);
    }

    /**
     * Every argument, including mask and marker, is passed through as given, so any handling of
     * limit, truncated, transform, mask and marker happens in SequenceOperations.joinToString.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        return SequenceOperations.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return SequenceOperations.filter(sequence, predicate);
    }

    public static List toList(Sequence sequence) {
        return SequenceOperations.toList(sequence);
    }
}
