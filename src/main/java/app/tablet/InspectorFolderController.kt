package app.tablet

import scene.CachedLayoutObject

/**
 * The controller of a screen's inspector folder, made with the screen it serves.
 */
class InspectorFolderController(val screen: CachedLayoutObject)
