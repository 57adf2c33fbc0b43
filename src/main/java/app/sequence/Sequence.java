/*
 * A source of values that can produce an iterator over them.
 */
package app.sequence;

import java.util.Iterator;

public interface Sequence {
    Iterator iterator();
}
