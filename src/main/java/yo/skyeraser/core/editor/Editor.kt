package yo.skyeraser.core.editor

import rs.lib.mp.pixi.Vec2

/**
 * The sky eraser's photo editing area: its size in pixels, the padding around the photo and the
 * height kept free at the bottom for the controls.
 */
class Editor(val size: Vec2 = Vec2(), var padding: Int = 0, var bottomInset: Int = 0)
