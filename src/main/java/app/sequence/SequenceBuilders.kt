package app.sequence

/**
 * Builds [Sequence]s from functions.
 */
object SequenceBuilders {
    /** The values [next] returns, one call per element, up to its first null; iterable once. */
    @JvmStatic
    fun generateSequence(next: Function0<Any?>): Sequence =
        SequenceFactories.fromKotlin(kotlin.sequences.generateSequence { next.invoke() })
}
