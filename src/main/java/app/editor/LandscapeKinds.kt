/*
 * Looks up an EditorTool by its value, throwing when none matches.
 */
package app.editor

fun fromId(id: String): EditorTool {
    return EditorTool.values().find { it.value == id }
        ?: throw kotlin.IllegalStateException("Required value was null.")
}
