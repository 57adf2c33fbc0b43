/*
 * Holds a single accessor, and getSource returns null.
 */
package app.lifecycle;

import model.ModelSource;

public final class Provider {

    public final ModelSource getSource() {
        return null;
    }
}
