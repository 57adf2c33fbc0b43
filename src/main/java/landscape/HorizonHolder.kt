package landscape

/**
 * The part that holds the landscape picture: its sprite is the picture's container, which the
 * view scales and pans, and its horizon line ([enabled] while the picture has one) splits land
 * from sky. The landscape's parts are its children ([LandscapeView3.rootPart]); a container handed
 * to it ([setContainer], the landscape's art) is that sprite.
 */
class HorizonHolder : LandscapePart("horizon") {
    var enabled = true

    /** The picture's container: its local y is a level on the landscape as the view shows it. */
    val globalRoot: rs.lib.mp.pixi.DisplayContainer
        get() = getContainer()

    override fun attachDobByPath() {
        val art = container ?: return super.attachDobByPath()
        requireParent().getContainer().addChild(art)
        cachedSprite = art
        sprite = art
    }
}
