package app.sequence;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

/**
 * Operations on {@link Sequence}s, lazy where the Kotlin ones are, done by the Kotlin standard
 * library. Java, not Kotlin: SequenceUtilsKt extends this class and redeclares its static methods,
 * which Kotlin's (final) static methods would not allow.
 */
public class SequenceOperations {
    public static Iterable asIterable(Sequence sequence) {
        return SequencesKt.asIterable(SequenceFactories.toKotlin(sequence));
    }

    /** All but the first n elements. */
    public static Sequence drop(Sequence sequence, int n) {
        if (sequence instanceof SequenceWithDrop) return ((SequenceWithDrop) sequence).drop(n);
        return SequenceFactories.fromKotlin(SequencesKt.drop(SequenceFactories.toKotlin(sequence), n));
    }

    /** The elements for which predicate returns true. */
    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return SequenceFactories.fromKotlin(SequencesKt.filter(SequenceFactories.toKotlin(sequence), predicate));
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(SequenceFactories.toKotlin(sequence));
    }

    /**
     * Joins the elements into a string, as Kotlin's joinToString. Each set bit of mask puts the
     * default in place of an argument: 1 separator ", ", 2 prefix "", 4 postfix "", 8 limit -1
     * (none), 16 truncated "...", 32 transform null.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, int limit, CharSequence truncated,
                                      Function1 transform, int mask, Object marker) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        return SequencesKt.joinToString(SequenceFactories.toKotlin(sequence), separator, prefix, postfix,
                limit, truncated, transform);
    }
}
