/*
 * Drives a character through a water routine as a list of (state, param) commands that onStart
 * builds in full and buildExitSequence can replace. setState handles ids 2000 and above itself by
 * starting animations and storing swim targets, and passes lower ids to the base controller.
 * onUpdate then advances the current state each frame and calls setState2(3) when its clip ends,
 * its timer runs out or the target x is reached. isDuck picks between two routines: the duck
 * swims, slides and flips, while the other character surfaces, idles, swims and dives. The mood
 * tracker sets the number of swims, the pause lengths and the speed of the swimming animations.
 */
package app.character

import app.actor.DeferredBodyActor
import core.DebugFlags
import core.Logger
import app.gfx.Vec2
import kotlin.math.roundToInt
import app.landscape3.SummerLandscape
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class DuckSwimState(
    scene: Scene,
    obj: DeferredBodyActor,
    private val isDuck: Boolean,
    private val mood: MoodTracker
) : AvatarController(scene, obj) {
    /**
     * World x at which swim and slide states stop, set on entry from route node 18's x plus the
     * state's param.
     */
    private var targetWorldX = 0f
    /**
     * Signed distance to the target taken on entry; its sign sets the direction of travel and
     * which side of the target counts as arrival.
     */
    private var distanceToTarget = 0f
    /**
     * Recomputed every onUpdate as 0.6 × mood scale + 0.7, so a mood scale of 0.5 gives 1.0 and a
     * scale of 1 gives 1.3.
     */
    private var speedScale5 = 1f
    /**
     * Only the four looping swim clips use the mood-based speed; every other clip keeps the base
     * speed.
     */
    override fun speedForAnim(track: Int, anim: String): Float {
        when (anim) {
            "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2" -> return speedScale5
            else -> return super.speedForAnim(track, anim)
        }
    }

    init {
        setDirectionMode(1)
        // When the completion event fires, the queued commands are replaced with a route out of
        // the water (see buildExitSequence).
        onCompleteEvent.add {
            buildExitSequence()
        }
    }

    /**
     * Each of these getters looks its child up by name on every access, so they are null when the
     * child is absent or of another type; every use below is null-safe.
     */
    private val splashClip: DeferredBodyActor? get() = container.getChildByNameOrNull("splash") as? DeferredBodyActor

    private val splashSpine: SpineObject? get() = splashClip?.bodyCon?.body as? SpineObject

    private val splashLoopClip: DeferredBodyActor? get() = container.getChildByNameOrNull("splash_loop") as? DeferredBodyActor

    private val splashLoopSpine: SpineObject? get() = splashLoopClip?.bodyCon?.body as? SpineObject

    /**
     * Builds the exit route from the state active at completion. Example: a duck in 2012 gets 8,
     * 2014 (face direction 1), 2012 with 90, 2015, then 1 with 2, 1004 and 5. A non-duck in 2000
     * gets 8, 2000, and then the water route as well, because 2000 is not excluded.
     */
    private fun buildExitSequence() {
        // States 2005 and 2015 already bring the character ashore, so the running queue is kept.
        if (listOf(2005, 2015).contains(stateId)) {
            return
        }
        commands.clear()
        commands.add(Pair(8, 0))
        if (listOf(2000, 2007).contains(stateId)) {
            commands.add(Pair(stateId, 0))
        }
        // Only state 4, or swim-related states of 2000 and above other than the four excluded
        // ones, need a way back to shore; states such as 2007 and 2008 go straight to the common
        // tail.
        if (listOf(4).contains(stateId) || stateId >= 2000 && !listOf(2007, 2008, 2010, 2011).contains(stateId)) {
            if (isDuck) {
                commands.add(Pair(2014, 0))
                commands.add(Pair(2012, 90))
                commands.add(Pair(2015, 0))
            } else {
                // After 2004 or 4 the character only surfaces facing direction 1. From other
                // states it first dives and then surfaces if it faces direction 2; facing
                // direction 1, nothing is added here.
                if (stateId != 2004 && stateId != 4) {
                    if (this.direction == 2) {
                        commands.add(Pair(2004, 0))
                        commands.add(Pair(2001, 0))
                    }
                } else {
                    commands.add(Pair(2001, 0))
                }
                // Swims to node 18 + 140 × 1.421875, idles for 500 ms and then comes ashore.
                commands.add(Pair(2003, 140))
                commands.add(
                    Pair(
                        2002,
                        500
                    )
                )
                commands.add(Pair(2005, 0))
            }
        }
        commands.add(Pair(1, 2))
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))
        setState2(3)
    }

    /**
     * Uses the scene's speed when sceneSpeed() returns non-null, and the base speed otherwise.
     */
    override fun currentSpeed(): Float = sceneSpeed() ?: super.currentSpeed()

    override fun getCurrentAnimFactor(): Float {
        // With nothing on track 0 the factor is 0; the quack clip is slowed to 0.1.
        val animationName = spineObject.state.getCurrent(0)?.animationName ?: return 0f
        if (animationName == "duck/krya_krya") {
            return 0.1f
        }
        return super.getCurrentAnimFactor()
    }

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.enabled && isLogEnabled()) {
            Logger.log("===" + actor.name + ".setState(" + stateName(state) + ", " + param + ")")
        }
        // States below 2000 are handled by the base controller
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        // Stored before the switch so that onUpdate and buildExitSequence see the new state and
        // its param.
        stateId = state
        stateParam = param
        when (state) {
            2000 -> {
                val prefix = if (isDuck) "duck" else "swimming"
                // The jump clip depends on whether track 0's current animation name contains
                // "run", which covers entering the water straight from a run.
                if (trackAnims[0].contains("run")) {
                    playAnimation(0, "$prefix/jump_after_run", false)
                } else {
                    playAnimation(0, "$prefix/jump_water", false)
                }
            }

            2001 -> {
                // Param 1 faces direction 2; any other value faces direction 1.
                direction = if (param == 1) 2 else 1
                faceDirection()
                playAnimation(0, "swimming/float", false)
            }

            2002 -> {
                // Param is a duration in milliseconds, counted down in onUpdate.
                stateTimer = param.toLong()
                playAnimation(0, "swimming/idle", true)
            }

            2003 -> {
                // Param is scaled here, unlike in the duck states; 140 puts the target 199.0625
                // past node 18. The splash loop starts at half alpha and follows the actor in
                // onUpdate.
                targetWorldX = routeGraph.getNode(18).position.x + param * 1.421875f
                distanceToTarget = targetWorldX - actor.worldX
                playAnimation(0, "swimming/swim", true)
                splashLoopSpine?.setAnimation(0, "animation", true, false)
                splashLoopSpine?.setAlpha(0.5f)
                splashLoopSpine?.setVisible(true)
            }

            2004 -> {
                playAnimation(0, "swimming/dive", false)
            }

            2005 -> {
                // Zeroes velocity components 0 and 2 so that leftover force motion does not carry
                // the actor while it climbs out; onUpdate moves it instead.
                val v = velocity
                val zero = Vec2(0f)
                v.values[0] = zero.x
                v.values[2] = zero.y
                playAnimation(0, "swimming/get_out_of_water", false)
                playAnimation(0, "swimming/shake_after_water", false, true)
            }

            2007 -> {
                // A random choice between the two water-testing clips.
                if (random.nextBoolean()) {
                    playAnimation(0, "swimming/testing_water", false)
                } else {
                    playAnimation(0, "swimming/testing_water2", false)
                }
            }

            2008 -> {
                direction = 2
                faceDirection()
                // Places the actor at node 2's x with y 0 and z 457, then runs the home-out clip
                // on the character and on the home spine at the same time scale.
                val startPos = routeGraph.getNode(2).position
                actor.worldX = startPos.x
                actor.worldY = 0f
                actor.worldZ = 457f
                spineObject.setAlpha(1f)
                playAnimation(0, "home_out/home_out_run", false)
                val entry: SpineTrackEntry? = homeSpine?.setAnimation(0, "open_home_out_run", false, false)
                entry?.timeScale = animTimeScale
            }

            2010 -> {
                spineObject.setAlpha(1f)
                // Both mode states only switch movement mode and clip, then leave at once, so they
                // take no time in the queue.
                setRunMode()
                setMoveAnimation("duck/run")
                setState2(3)
            }

            2011 -> {
                spineObject.setAlpha(1f)
                setWalkMode()
                setMoveAnimation("duck/walk")
                setState2(3)
            }

            2012 -> {
                // Duck targets add param unscaled: 350 means 350 units past node 18.
                targetWorldX = routeGraph.getNode(18).position.x + param
                distanceToTarget = targetWorldX - actor.worldX
                playAnimation(0, "duck/swimming", true)
            }

            2013 -> {
                targetWorldX = routeGraph.getNode(18).position.x + param
                distanceToTarget = targetWorldX - actor.worldX
                playAnimation(0, "duck/swimming_idle", true)
            }

            2014 -> {
                // Param 1 means direction 2. If the duck already faces that way, it goes straight
                // to base state 3 with no rotation.
                val newDirection = if (param == 1) 2 else 1
                if (direction != newDirection) {
                    direction = newDirection
                    val entry: SpineTrackEntry? = playAnimation(0, "duck/rotation", false)
                    // The listener acts only on event type 3. It then flips the facing, replays
                    // the rotation with zero mix, and hands later events to
                    // AnimationEventListener.
                    entry?.setListener(landscapeView.thread) { _, type, _, _ ->
                        if (type != 3) {
                            return@setListener
                        }
                        faceDirection()
                        val rotation: SpineTrackEntry? = playAnimation(0, "duck/rotation", false, false, true)
                        rotation?.mixDuration = 0f
                        rotation?.setListener(landscapeView.thread, AnimationEventListener(this@DuckSwimState))
                    }
                    return
                }
                super.setState(3, 0)
            }

            2015 -> {
                val v = velocity
                val zero = Vec2(0f)
                v.values[0] = zero.x
                v.values[2] = zero.y
                playAnimation(0, "duck/get_out_of_water", false)
            }

            2016 -> {
                targetWorldX = routeGraph.getNode(18).position.x + param
                distanceToTarget = targetWorldX - actor.worldX
                playAnimation(0, "duck/swimming_idle2", true)
            }

            2017 -> {
                playAnimation(0, "duck/krya_krya", false)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The checks on next run first, so any move into "swimming/float" mixes in 0 s whatever
        // the current clip is. Swim to idle gets 0.5 s, and any next clip containing "home_out"
        // gets 0.
        if (next == "swimming/float") {
            return 0f
        } else if (next == "swimming/swim") {
            return 0.5f
        } else if (next == "swimming/run") {
            return 0.3f
        } else if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        } else if (next == "duck/swimming_idle2") {
            return 0.8f
        } else {
            return if (next.contains("home_out")) 0f else super.getMixDuration(
                cur,
                next
            )
        }
    }

    override fun resetState() {
        // Besides the base reset, the splash loop is hidden so it does not stay on screen after a
        // swim ends.
        super.resetState()
        splashLoopSpine?.setVisible(false)
    }

    /**
     * Adds nothing, so the queue only ever comes from onStart and buildExitSequence.
     */
    override fun fillCommands() {
    }

    override fun onStart() {
        // Starts invisible at node 2, 2 units further on z, before the entry commands run.
        val startPos = routeGraph.getNode(2).position
        actor.worldX = startPos.x
        actor.worldZ = startPos.y + 2f
        spineObject.setAlpha(0f)
        commands.add(Pair(1001, 0))
        commands.add(Pair(1003, 0))
        // At full mood the duck runs (2010) to node 18 and then switches to walking, and the other
        // character runs out of its home (2008).
        if (mood.isMaxMood()) {
            if (isDuck) {
                commands.add(Pair(1005, 0))
                commands.add(Pair(2010, 0))
                commands.add(
                    Pair(
                        1,
                        18
                    )
                )
                commands.add(Pair(2011, 0))
            } else {
                commands.add(Pair(2008, 0))
                commands.add(Pair(9, 0))
                commands.add(
                    Pair(
                        1,
                        18
                    )
                )
                commands.add(Pair(8, 0))
            }
        } else if (isDuck) {
            commands.add(Pair(1005, 0))
            commands.add(Pair(2011, 0))
            commands.add(
                Pair(
                    1,
                    18
                )
            )
            commands.add(Pair(2011, 0))
        } else {
            commands.add(Pair(1005, 0))
            // Adds 1007 only when the mood tracker's dawn check passes.
            if (mood.checkDawn()) {
                commands.add(Pair(1007, 0))
            }
            commands.add(Pair(8, 0))
            commands.add(
                Pair(
                    1,
                    18
                )
            )
            commands.add(
                Pair(
                    2007, 0
                )
            )
        }
        commands.add(Pair(2000, 0))
        // The swim count is mood scale × 5 rounded, with a minimum of 1. A scale of 0.3 gives 1.5,
        // which rounds to 2, and a scale of 0 still gives 1.
        val maxSwims = (mood.getMoodScale() * 5f).roundToInt().coerceAtLeast(1)
        // Upper bound in milliseconds for the duck's random pauses: a pulse of 0.5 gives 10500, so
        // pauses are drawn from 4000 to 10499.
        val pulse = (mood.getPulse() * 9000).toInt() + 6000
        var i = 0
        while (i < maxSwims) {
            // Each duck lap swims to +350, then either slides to +750 or sits back to +750
            // followed by a pause. It may quack, then turns to face direction 1.
            if (isDuck) {
                commands.add(Pair(2012, 350))
                if (random.nextBoolean()) {
                    commands.add(Pair(2013, 750))
                } else {
                    commands.add(Pair(2016, 750))
                    commands.add(Pair(4, random.nextInt(4000, pulse)))
                }
                if (random.nextBoolean()) {
                    commands.add(
                        Pair(
                            2017,
                            0
                        )
                    )
                }
                commands.add(Pair(2014, 0))
                // On every lap but the last, the duck swims back to +450, stops near +200 and
                // turns to face direction 2. The last lap instead stops at +90, close to shore,
                // for the exit.
                if (i < maxSwims - 1) {
                    commands.add(Pair(2012, 450))
                    if (random.nextBoolean()) {
                        commands.add(Pair(2013, 200))
                    } else {
                        commands.add(
                            Pair(
                                2016,
                                200
                            )
                        )
                        commands.add(
                            Pair(
                                4,
                                random.nextInt(4000, pulse)
                            )
                        )
                    }
                    commands.add(
                        Pair(
                            2014, 1
                        )
                    )
                } else {
                    commands.add(Pair(2012, 350))
                    commands.add(
                        Pair(
                            2013,
                            90
                        )
                    )
                }
            } else {
                // Each lap for the other character is: pause 3–5 s, surface facing direction 2,
                // idle 1–5 s, swim to +550 scaled, dive. The return leg surfaces facing direction
                // 1 and swims to +140 scaled.
                commands.add(
                    Pair(
                        4,
                        random.nextInt(3000, 5000)
                    )
                )
                commands.add(Pair(2001, 1))
                commands.add(
                    Pair(
                        2002,
                        random.nextInt(1000, 5000)
                    )
                )
                commands.add(Pair(2003, 550))
                commands.add(Pair(2004, 0))
                commands.add(
                    Pair(
                        4,
                        random.nextInt(3000, 5000)
                    )
                )
                commands.add(Pair(2001, 0))
                commands.add(
                    Pair(
                        2002,
                        random.nextInt(1000, 5000)
                    )
                )
                commands.add(Pair(2003, 140))
                commands.add(Pair(2004, 0))
            }
            i++
        }
        // The duck comes ashore directly, while the other character first pauses 500 ms and
        // surfaces facing direction 1.
        if (isDuck) {
            commands.add(Pair(2015, 0))
        } else {
            commands.add(Pair(4, 500))
            commands.add(Pair(2001, 0))
            commands.add(Pair(2005, 0))
        }
        // Same closing tail as in buildExitSequence.
        commands.add(Pair(1, 2))
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // dt is in milliseconds, so dtSec converts it for the force and movement rates below.
        val dtSec = dt * 0.001f
        speedScale5 = 0.59999996f * mood.getMoodScale() + 0.7f
        when (stateId) {
            2000 -> {
                // During the jump the duck keeps being pushed forward at walk speed, while the
                // other character's velocity is damped toward zero.
                if (isDuck) {
                    val walkSpeed =
                        Vec2(getWalkSpeed() * getWalkScale(), 0f)
                    applyForce(walkSpeed, 2f, dtSec)
                } else {
                    applyForce(Vec2(0f), 2f, dtSec)
                }
                val entry: SpineTrackEntry? = trackEntries[0]
                // When the jump clip ends, a non-duck character is moved 149.29688 units forward
                // on x and the splash plays at its new spot at height 10.
                if (entry == null || entry.isComplete) {
                    if (!isDuck) {
                        actor.worldX += 149.29688f
                        splashClip?.worldX = actor.worldX
                        splashClip?.worldY = 10f
                        splashClip?.worldZ = actor.worldZ
                        splashSpine?.setAnimation(0, "animation", false, false)
                    }
                    setState2(3)
                }
            }

            2001, 2004, 2007 -> {
                // Surfacing, diving and testing the water all hide the splash loop and end with
                // their clip; a missing entry also ends them.
                splashLoopSpine?.setAlpha(0f)
                val entry: SpineTrackEntry? = trackEntries[0]
                if (entry == null || entry.isComplete) {
                    setState2(3)
                }
            }

            2002 -> {
                // Each frame takes at most 50 ms off the timer, so a long frame of 200 ms still
                // counts as 50 ms.
                stateTimer -= Math.min(50L, dt)
                if (stateTimer <= 0L) {
                    setState2(3)
                }
            }

            2003 -> {
                // Moves 50 × 1.421875 × walk scale units per second toward the target (71.09375 at
                // scale 1). The splash loop trails 35 × 1.421875 units behind on the same z.
                actor.worldX += Math.signum(distanceToTarget) * dtSec * 50f * 1.421875f * getWalkScale()
                splashLoopClip?.worldX =
                    actor.worldX - Math.signum(distanceToTarget) * 35f * 1.421875f
                splashLoopClip?.worldZ = actor.worldZ
                // Arrival is tested on the side given by the starting sign, so overshooting within
                // one frame still counts as reaching the target.
                if (distanceToTarget > 0f && actor.worldX >= targetWorldX) {
                    setState2(3)
                    splashLoopSpine?.setVisible(false)
                } else if (distanceToTarget < 0f && actor.worldX <= targetWorldX) {
                    setState2(3)
                    splashLoopSpine?.setAlpha(0f)
                }
            }

            2005 -> {
                val cur: SpineTrackEntry? = spineObject.state.getCurrent(0)
                if (cur?.animationName == "swimming/get_out_of_water") {
                    // Drifts back 33 × 1.421875 units per second only while the climb-out clip is
                    // current. Unlike 2001, a missing entry does not end this state.
                    actor.worldX -= dtSec * 33f * 1.421875f
                }
                val entry: SpineTrackEntry? = trackEntries[0]
                if (entry != null && entry.isComplete) {
                    setState2(3)
                }
            }

            2008 -> {
                val entry: SpineTrackEntry? = trackEntries[0]
                if (entry == null) {
                    setState2(3)
                } else {
                    // After one second of track time the actor moves to z 455. The state ends 0.6
                    // s before the clip would finish, with length taken as elapsed plus remaining
                    // time.
                    if (entry.trackTime > 1f) {
                        actor.worldZ = 455f
                    }
                    val length = entry.trackTime + entry.trackRemainingTime
                    if (entry.isComplete) {
                        setState2(3)
                    } else if (entry.trackTime > length - 0.6f) {
                        setState2(3)
                    }
                }
            }

            2012 -> {
                // Pushes toward the target with force walk scale × 2.5, signed by the starting
                // direction.
                applyForce(Vec2(getWalkScale() * 2.5f * Math.signum(distanceToTarget), 0f), 2f, dtSec)
                if (distanceToTarget > 0f && actor.worldX >= targetWorldX) {
                    setState2(3)
                } else if (distanceToTarget < 0f && actor.worldX <= targetWorldX) {
                    setState2(3)
                }
            }

            2016 -> {
                // A zero target force with a factor of 0.3 lets the sit-back glide slow down. It
                // ends at the target or once x speed falls below 0.1.
                applyForce(Vec2(0f), 0.3f, dtSec)
                if (distanceToTarget > 0f && actor.worldX >= targetWorldX || distanceToTarget < 0f && actor.worldX <= targetWorldX || Math.abs(
                        velocity.values[0]
                    ) < 0.1f
                ) {
                    setState2(3)
                }
            }

            2014 -> {
                // During the flip only damping runs; the rotation listener set in setState moves
                // things on.
                applyForce(Vec2(0f), 0.2f, dtSec)
            }

            2015 -> {
                val cur: SpineTrackEntry? = spineObject.state.getCurrent(0)
                if (cur?.animationName == "duck/get_out_of_water") {
                    // The duck's climb-out drift is 33 units per second, unscaled, unlike 2005.
                    actor.worldX -= dtSec * 33f
                }
                val entry: SpineTrackEntry? = trackEntries[0]
                if (entry != null && entry.isComplete) {
                    setState2(3)
                }
            }

            2013 -> {
                // Same glide-and-stop rule as 2016, with the same 0.3 factor.
                applyForce(Vec2(0f), 0.3f, dtSec)
                if (distanceToTarget > 0f && actor.worldX >= targetWorldX || distanceToTarget < 0f && actor.worldX <= targetWorldX || Math.abs(
                        velocity.values[0]
                    ) < 0.1f
                ) {
                    setState2(3)
                }
            }

            2017 -> {
                // Plays out track 0's clip with a mix of 0.2, then puts back the old mix time so
                // other states keep their own.
                val prevMixDuration = mixTime
                mixTime = 0.2f
                simpleStateUpdate(0, dtSec)
                mixTime = prevMixDuration
            }
        }
    }

    override fun stateName(type: Int): String {
        when (type) {
            2000 -> return "JUMP"
            2001 -> return "SURFACE"
            2002 -> return "IDLE"
            2003 -> return "SWIM"
            2004 -> return "DIVE"
            2005 -> return "COME_ASHORE"
            2007 -> return "TRY_WATER"
            2008 -> return "HOME_RUN_OUT"
            2010 -> return "DUCK_SET_MODE_RUN"
            2011 -> return "DUCK_SET_MODE_WALK"
            2012 -> return "DUCK_SWIM"
            2013 -> return "DUCK_SLIDE"
            2014 -> return "DUCK_FLIP"
            2015 -> return "DUCK_COME_ASHORE"
            2016 -> return "DUCK_SIT_BACK"
            else -> return super.stateName(type)
        }
    }

    override fun getHomeInAnimPair(): Pair<String, String> {
        // The duck uses its own home-in clips for the character and the home; the other character
        // uses the base pair.
        return if (isDuck) Pair("duck/home_in", "open_home_in") else super.getHomeInAnimPair()
    }

    override fun onEnter() {
        super.onEnter()
        // The refresh runs only when the landscape is a SummerLandscape; otherwise entering does
        // nothing more than the base.
        val landscape = landscapeView.landscape as? SummerLandscape ?: return
        landscape.life.refresh()
    }

    override fun getHomeOutAnimPair(): Pair<String, String> {
        // Mirrors getHomeInAnimPair for leaving the home.
        return if (isDuck) Pair("duck/home_out", "open_home_out") else super.getHomeOutAnimPair()
    }

    companion object
}
