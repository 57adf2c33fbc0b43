package app.plane

import audio.SpriteRenderer
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task
import script.PlaneScript
import kotlin.random.Random

/**
 * The planes of a landscape with an airfield. It loads the planes' sprite tree ([spritePath])
 * and, while the landscape plays, now and then lets one of the planes [symbolIds] land on the
 * runway (from [runwayLeft] to [runwayRight] on the ground line [groundY], vector units) or take
 * off from it, one plane at a time; a plane flies its script and is removed when it is done.
 */
class PlanesPart(
    private val spritePath: String,
    private val symbolIds: Array<String>,
    private val runwayLeft: Float,
    private val runwayRight: Float,
    private val groundY: Float
) : LandscapePart() {
    private var spriteTree: SpriteTree? = null

    /** The planes' own part: a plane sits two levels below this one. */
    private val runway = LandscapePart()
    private var plane: PlanePart? = null
    private var waitMs = 0L

    init {
        addChild(runway)
    }

    fun getSpriteTree(): SpriteTree? = spriteTree

    /** The landscape's pool of short sounds; null while it plays none. */
    fun getSoundManager(): SpriteRenderer? = context.getSoundManager()

    override fun createPreloadTask(): Task {
        val task = SpriteTreeDiskLoadTask(renderer, spritePath, 4)
        task.setOnFinishCallbackFun {
            if (task.isSuccess) spriteTree = task.spriteTree
        }
        return task
    }

    private val tickListener = EventListener<Long> { dt ->
        plane?.let { if (it.isAttached) it.getActor().updateScreenPosition() }
        if (plane == null && isPlaying() && spriteTree != null) {
            waitMs -= dt ?: 0L
            if (waitMs <= 0L) spawnPlane()
        }
    }

    override fun onAttachShallow() {
        waitMs = nextWait()
        context.host.ticker.onTick.add(tickListener)
    }

    override fun onDetachShallow() {
        context.host.ticker.onTick.remove(tickListener)
        plane?.let { removePlane(it) }
    }

    override fun onDisposed() {
        spriteTree?.dispose()
        spriteTree = null
    }

    private fun nextWait(): Long = 60000L + Random.nextLong(60000L)

    private fun spawnPlane() {
        waitMs = nextWait()
        if (symbolIds.isEmpty()) return
        val p = PlanePart(symbolIds[Random.nextInt(symbolIds.size)])
        runway.addChild(p)
        if (!p.isAttached || p.sprite == null) {
            runway.removeChild(p)
            return
        }
        plane = p
        val actor = p.getActor()
        val scale = vectorScale
        val left = runwayLeft * scale
        val right = runwayRight * scale
        val ground = groundY * scale
        val toRight = Random.nextBoolean()
        val sign = if (toRight) 1f else -1f
        // The pictures face left: a plane going right is mirrored.
        actor.isFlipX = toRight
        p.applyLabelFlip()
        val script: PlaneScript
        if (Random.nextBoolean()) {
            val m = LandingMotion(p)
            m.setLeftX(left)
            m.setRightX(right)
            m.setGroundY(ground)
            actor.vx = sign * 260f * scale
            actor.vy = 45f * scale
            actor.worldX = if (toRight) left else right
            actor.worldY = ground - 220f * scale
            script = PlaneScript(m)
        } else {
            val m = TakeoffMotion(p)
            m.setLeftX(left)
            m.setRightX(right)
            actor.vx = sign * 40f * scale
            actor.worldY = ground
            script = PlaneScript(m)
        }
        script.onFinishSignal.add(EventListener<PlaneScript> { if (plane === p) removePlane(p) })
        p.setScript(script)
        actor.updateScreenPosition()
    }

    private fun removePlane(p: PlanePart) {
        plane = null
        val actor: ActorObject? = if (p.isAttached && p.sprite != null) p.getActor() else null
        runway.removeChild(p)
        actor?.let { if (!it.isDisposed) it.dispose() }
    }
}

/** The width of the picture ([Sprite.width]). */
internal fun Sprite.getWidth(): Float = width

/** Makes the actor's hit area [value] wide, over the height of what it shows, centred on its origin. */
internal fun ActorObject.setWidth(value: Float) {
    val h = DisplayUtil.getHeight(this)
    hitRect = Rect2(-value / 2f, -h / 2f, value, h)
}
