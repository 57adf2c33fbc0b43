package app.sequence

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Makes [Sequence]s from iterators and limits sequences to a single pass.
 */
object SequenceFactories {
    /** A sequence over [iterator]; since the iterator is used up, it can be iterated only once. */
    @JvmStatic
    fun asSequence(iterator: Iterator<*>): Sequence = constrainOnce(Sequence { iterator })

    /** [sequence], iterable only once: a second iterator() throws IllegalStateException. */
    @JvmStatic
    fun constrainOnce(sequence: Sequence): Sequence {
        val used = AtomicBoolean(false)
        return Sequence {
            check(!used.getAndSet(true)) { "This sequence can be consumed only once." }
            sequence.iterator()
        }
    }

    /** The project's [Sequence] seen as a Kotlin sequence. */
    @JvmStatic
    fun toKotlin(source: Sequence): kotlin.sequences.Sequence<Any?> {
        return object : kotlin.sequences.Sequence<Any?> {
            @Suppress("UNCHECKED_CAST")
            override fun iterator(): Iterator<Any?> = source.iterator() as Iterator<Any?>
        }
    }

    /** A Kotlin sequence seen as the project's [Sequence]. */
    @JvmStatic
    fun fromKotlin(source: kotlin.sequences.Sequence<*>): Sequence {
        return Sequence { source.iterator() }
    }
}
