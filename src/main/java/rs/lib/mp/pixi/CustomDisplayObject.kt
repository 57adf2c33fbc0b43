package rs.lib.mp.pixi

/**
 * A display object that draws itself with its own GL calls; the batch renderer flushes its quads
 * before it and calls render.
 */
interface CustomDisplayObject {
    fun render(renderer: MpPixiRenderer)
}
