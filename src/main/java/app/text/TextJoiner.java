/*
 * Static factory that returns a java.util.StringJoiner built from the given delimiter, prefix and
 * suffix.
 */
package app.text;

import java.util.StringJoiner;

public abstract class TextJoiner {

    public static StringJoiner create(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        return new StringJoiner(delimiter, prefix, suffix);
    }
}
