package landscape

import app.thunder.TimeDelta
import rs.lib.mp.task.Task

/**
 * The root of a landscape's part tree: its container is the landscape view itself, it starts the
 * tree when the landscape is loaded, and it passes the landscape's play state, context changes
 * (as updates) and stage ticks down to the parts.
 */
class LandscapeController(private val view: LandscapeView) : LandscapePart(view, null) {
    private var skin: String? = null
    var stageTicks = 0L
        private set

    init {
        debugName = "controller"
        container = view
    }

    override fun isContainerReady(): Boolean = true

    /** Inits the part tree once the landscape has been built; parts start as they attach, once preloaded. */
    fun onLandscapeInit() {
        init2()
    }

    /** Re-lays out the parts, e.g. after the view size or pan margin changed. */
    fun refresh() {
        if (!attached) return
        relayout()
        deactivateChildren()
    }

    fun setPlay(value: Boolean) {
        setChildrenVisible(value)
    }

    fun setSkin(id: String?) {
        skin = id
        refresh()
    }

    fun getSkin(): String? = skin

    /** Detaches the whole tree before the landscape is disposed. */
    fun release() {
        dispose2()
    }

    /** The preload tasks of the whole tree, or null when nothing needs preloading. */
    public override fun createPreloadTask(): Task? {
        var result: Task? = null
        for (c in children) {
            val t = c.requestPreloadTask() ?: continue
            val r = result ?: rs.lib.mp.task.CompositeTask().also { it.name = "LandscapeController preload"; result = it }
            r.add(t)
        }
        return result
    }

    fun onContextChange(delta: TimeDelta) {
        update(delta)
    }

    fun onStageTick() {
        stageTicks++
    }

    /** A new instance of the landscapes' common piece [name] (each caller its own), else the view's object of that name. */
    override fun findSprite(name: String): rs.lib.mp.pixi.DisplayObject? =
        services.AppServices.instance.assets.landscapeAtlas.spriteTree?.findSprite(name) ?: view.getChildByNameOrNull(name, true)
}
