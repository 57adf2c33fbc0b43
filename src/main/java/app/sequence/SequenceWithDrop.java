/*
 * A sequence that supplies its own way of dropping the first n values.
 */
package app.sequence;

public interface SequenceWithDrop extends Sequence {
    Sequence drop(int n);
}
