/*
 * Names the editor tools, each paired with a short string returned by getValue. A lookup over all
 * constants is created once, when the enum class initializes.
 */
package app.editor;

import enums.EnumLookup;
import enums.EnumLookups;

public enum EditorTool {
    ERASER_CHOICE("choice"),
    SKY_EDITOR("editor"),
    HORIZON_LEVEL("level"),
    OUTLINE("outline"),
    ROTATE("rotate"),
    CROP("crop"),
    PROPERTIES("props");

    private static final EnumLookup lookup = EnumLookups.create(values());
    private final String value;

    EditorTool(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
