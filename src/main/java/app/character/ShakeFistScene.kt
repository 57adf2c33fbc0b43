/*
 * Plays one of several avatar mini-scenes, chosen by startState, which becomes state 2000 +
 * startState. onStart builds the whole command queue at once. The fist, gun and peep-out states
 * are queued directly. Feeding and the shaman dance first walk a path route, then play, then walk
 * the same route back. setState2 starts the clip for a scene state and hands states below 2000 to
 * the base controller. onUpdate watches track 0 and returns the avatar to node 2, hidden, in state
 * 3 once a one-shot clip completes. In the candle variant it also drives flickering fire tinting
 * on the body and on named slots while the clip runs.
 */
package app.character

import app.actor.DeferredBodyActor
import color.ColorTransforms
import color.ColorUtils
import core.DebugFlags
import core.Logger
import app.gfx.Mat2
import app.gfx.Vec2
import app.gfx.Vec3
import math.MathUtils
import kotlin.random.Random

/**
 * Mini-scene avatar: shaking a fist, feeding chickens, a shaman dance, going out with a gun or peeping out.
 */
class ShakeFistScene(scene: Scene, obj: DeferredBodyActor, private val startState: Int) : AvatarController(scene, obj) {
    companion object

    /**
     * Indexed by state − 2000, so 2000 → shake fist, 2001 → feed_chicken, 2002 → schaman, 2003 →
     * gun, 2004 → peep_out, 2005 → peep_out_candle.
     */
    private val animNames =
        arrayOf(
            "mini_scene/shake_ones_fist",
            "feed_chicken",
            "schaman",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle",
        )

    /**
     * Lets the chicken alarm in onUpdate fire at most once per feeding state; setting state 2001
     * re-arms it.
     */
    private var introPending = true

    init {
        setMode(1)
    }

    override fun setState2(
        state: Int,
        arg: Int,
    ) {
        if (DebugFlags.verbose && this.isDebugTarget()) {
            Logger.debug("===" + this.actor.name + ".setState(" + stateName(state) + ", " + arg + ")")
        }

        // states below 2000 belong to the base controller
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }

        this.setStateId(state)
        this.setStateArg(arg)

        when (state) {
            2000,
            2003,
            2004,
            2005,
            -> {
                // Example: state 2004 gives idx 4, "mini_scene/peep_out". The actor then snaps 65
                // units left of node 2, to y −7 and z + 2, and is made visible facing node 2.
                val idx = state - 2000
                val pos = getPathGraph().getNode(2).getPosition()
                actor.setWorldX(pos.x - 65f)
                actor.setWorldY(-7f)
                actor.setWorldZ(pos.y + 2f)
                this.faceTowards(2)
                stopWalking()
                this.getSpineActor().setAlpha(1.0f)
                // Blanking the stored name of track 0 means the following playAnimation does not
                // see the scene clip as already current.
                this.getCurrentAnimNames()[0] = ""
                playAnimation(0, animNames[idx], false)

                val animName =
                    when (state) {
                        2003 -> "go out with a gun"
                        2004 -> "peep_out"
                        2005 -> "peep_out_candle"
                        else -> "shake one's fist"
                    }
                // The Spine object gets its own clip name, which differs from the animNames entry,
                // and the speed scale becomes its time scale.
                spineObject?.setAnimation(0, animName, false, false)?.setTimeScale(speedScale)

                // x and z of the move direction are zeroed, because the clip plays in place with
                // no world movement.
                val moveDir = getMoveDirection()
                val spineWorldMovement = Vec2(0f)
                moveDir.values[0] = spineWorldMovement.x
                moveDir.values[2] = spineWorldMovement.y
            }

            2001 -> {
                introPending = true
                playAnimation(0, animNames[state - 2000], false)
            }

            2002 -> {
                val animName = animNames[state - 2000]
                playAnimation(0, "$animName/start", false)

                // The start clip runs first, then idle and dance follow in a coin-flip order, and
                // finish ends the sequence.
                if (getRandom().nextBoolean()) {
                    playAnimation(0, "$animName/idle", false, true)
                    playAnimation(0, "$animName/dance", false, true)
                } else {
                    playAnimation(0, "$animName/dance", false, true)
                    playAnimation(0, "$animName/idle", false, true)
                }

                playAnimation(0, "$animName/finish", false, true)
            }
        }
    }

    /**
     * Fist, gun and both peep-out clips cut in with no blending; feeding and shaman clips keep the
     * base mix duration.
     */
    override fun getMixDuration(
        cur: String,
        next: String,
    ): Float =
        if (next == animNames[0] || next == animNames[3] ||
            next == animNames[4] || next == animNames[5]
        ) {
            0f
        } else {
            super.getMixDuration(cur, next)
        }

    /**
     * Nothing is added here, since onStart queues every command the scene needs.
     */
    override fun fillCommands() {
    }

    override fun onStart() {
        val pos = getPathGraph().getNode(2).getPosition()
        actor.setWorldX(pos.x)
        actor.setWorldZ(pos.y + 2f)
        this.getSpineActor().setAlpha(0.0f)

        // These are the possible destination nodes for the shaman dance; feeding always goes to
        // node 20 instead.
        val nodes = listOf(9, 0, 1, 3)
        val targetState = 2000 + startState

        getCommands().add(Pair(1001, 0))
        getCommands().add(Pair(1002, 0))

        // The fist, gun and peep-out states need no walk, because setState2 teleports the actor
        // beside node 2.
        if (listOf(
                2000,
                2003,
                2004,
                2005,
            ).contains(targetState)
        ) {
            getCommands().add(Pair(targetState, 0))
        } else {
            var cross9 = nodes.random(Random)
            if (targetState == 2001) cross9 = 20

            // walk there, play the scene, then walk the same route back
            val routeNodes = getPathGraph().findPath(getCurrentNodeId(), cross9)
            getCommands().add(Pair(1005, 0))
            for (i in 1 until routeNodes.size) getCommands().add(Pair(1, routeNodes[i]))

            queueState(targetState)
            // The feeding state is queued twice, so that scene plays two times before the walk
            // back.
            if (targetState == 2001) queueState(targetState)

            for (i in routeNodes.size - 2 downTo 0) getCommands().add(Pair(1, routeNodes[i]))
            getCommands().add(Pair(1004, 0))
        }

        // Command 5 comes last in every branch, after both the direct scene and the walked route.
        getCommands().add(Pair(5, 0))
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        // dt arrives in milliseconds; updateTrack gets seconds.
        val delta = dt * 0.001f

        when (getStateId()) {
            2000, 2003, 2004 -> {
                val e = this.getTrackEntries()[0]
                // A missing or completed entry ends the scene. The actor goes back to node 2 at
                // ground level and is hidden before state 3.
                if (e == null || e.isComplete) {
                    val pos = getPathGraph().getNode(2).getPosition()
                    actor.setWorldX(pos.x)
                    actor.setWorldY(0f)
                    actor.setWorldZ(pos.y)
                    this.getSpineActor().setAlpha(0.0f)

                    setState(3)
                }
            }

            2005 -> {
                val e = this.getTrackEntries()[0]
                // With no track entry, the candle state goes to state 3 without moving the actor
                // or resetting its colour transform.
                if (e == null) {
                    setState(3)
                } else if (e.isComplete) {
                    val pos = getPathGraph().getNode(2).getPosition()
                    actor.setWorldX(pos.x)
                    actor.setWorldY(0f)
                    actor.setWorldZ(pos.y)
                    this.getSpineActor().setAlpha(0.0f)

                    resetColorTransform()

                    setState(3)
                } else {
                    // candle light fades in and out with the animation and flickers
                    val animTime = e.trackTime / e.trackDuration
                    val x = MathUtils.smoothStep(animTime, 0f, 0.11818182f)
                    val y = MathUtils.smoothStep(animTime, 1f, 0.8954545f)
                    val alpha0 = x * y * ColorUtils.pulse(getElapsedTime(), 30f, 0.25f)
                    val fireColor = Mat2(1f, 0.6f, 0.1f, alpha0)
                    // The ambient light's brightness becomes the weight that blends the
                    // fire-tinted body with the unlit copy.
                    val mid = ColorUtils.brightness(getLandscapeView().getLightModel().ambient.getColor())
                    val base = this.getSpineActor().requestColorTransform()
                    // The copy is taken before applyLight is called on base, so texBase holds the
                    // transform from before lighting.
                    val texBase = ColorTransforms.copy(base)
                    getLandscapeView().getLightModel().applyLight(base, actor.getDistanceMeters(), "light")

                    // The body tint is the fire colour scaled by its alpha and then halved.
                    // Example: at alpha 0.8 the RGB is 0.4, 0.24, 0.04.
                    val bodyMat = Mat2(fireColor.getRgb().scale(fireColor.getAlpha()).scale(0.5f), 1f)
                    val bodyTransform = ColorTransforms.tint(base, bodyMat)
                    val candleTransform = ColorTransforms.mix(bodyTransform, texBase, mid)

                    this.getSpineActor().setColorTransform(candleTransform)
                    this.getSpineActor().applyColorTransform()

                    // The candle and flame slots get a flat 1.75 grey tint carrying the fire
                    // alpha.
                    val candleFireTransform = Mat2(Vec3(1.75f), fireColor.getAlpha())
                    this.getSpineActor().setSlotColorTransform("candle", ColorTransforms.tint(base, candleFireTransform), true)
                    this.getSpineActor().setSlotColorTransform("flame", ColorTransforms.tint(base, candleFireTransform), true)

                    // The glare slot uses the fire colour boosted 1.75× at 60% of the fire alpha.
                    val lightCol = fireColor.getRgb().scale(1.75f)
                    val lightMat = Mat2(lightCol, fireColor.getAlpha() * 0.6f)
                    this.getSpineActor().setSlotColorTransform("fx_0003_glare_2", ColorTransforms.tint(base, lightMat), true)
                }
            }

            2001 -> {
                val entry = getTrackEntries()[0]
                // Once more than 15% of the feeding clip has played, chickens are alarmed with the
                // value 25. introPending then blocks any repeat.
                if (introPending && entry != null && entry.trackTime / entry.trackDuration > 0.15f) {
                    getScene()?.getChickenFlock()?.alarmNearbyChickens(25)
                    introPending = false
                }
                updateTrack(0, delta)
            }

            2002 -> {
                updateTrack(0, delta)
            }
        }
    }

    override fun stateName(idx: Int): String {
        val name =
            when (idx) {
                2000 -> "FIST"
                2003 -> "GUN"
                2004 -> "PEEP OUT"
                2005 -> "PEEP OUT CANDLE"
                2001 -> "FEED_CHICKEN"
                2002 -> "SHAMAN"
                else -> super.stateName(idx)
            }
        return name
    }

    override fun getRotationAnimation(
        walkAnim: String,
        backwards: Boolean,
    ): String? {
        animNames.forEach {
            if (walkAnim == it) {
                return "rotation/rotation"
            }
        }
        return super.getRotationAnimation(walkAnim, backwards)
    }
}
