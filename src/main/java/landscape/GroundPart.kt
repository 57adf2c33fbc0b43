package landscape

import rs.lib.mp.pixi.DisplayContainer

/**
 * The part of a landscape view that holds its ground content (a photo, water): a container of its
 * own named "ground", put on top of the view's horizon container (the landscape as the view fits it to
 * the screen) when attached.
 */
class GroundPart : LandscapePart("ground") {
    override fun attachDobByPath() {
        var c = container
        if (c == null) {
            c = DisplayContainer()
            c.name = "ground"
            container = c
            cachedSprite = c
        }
        landscapeView.horizon.getContainer().addChild(c)
        sprite = c
    }
}
