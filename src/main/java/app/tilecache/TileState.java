package app.tilecache;

import app.collections.AnnotatedList;
import app.collections.EnumIndexFactory;

public enum TileState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR;

    /**
     * Built from values(), which lists the constants in declaration order.
     */
    private static final AnnotatedList INDEX = EnumIndexFactory.create(values());
}
