/*
 * Holds two mutable flags and an optional id, defaulting to false and null.
 */
package app.editor

data class SkyEraserResult(
    var newLandscape: Boolean = false,
    var landscapeUpdated: Boolean = false,
    var landscapeId: String? = null
)
