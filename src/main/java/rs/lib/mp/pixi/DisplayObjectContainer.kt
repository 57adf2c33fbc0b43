package rs.lib.mp.pixi

/** The scene graph's container, named DisplayObjectContainer by many callers. */
typealias DisplayObjectContainer = DisplayContainer
