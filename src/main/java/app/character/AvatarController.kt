/*
 * Drives a Spine-skinned character that walks a route graph, turns with dedicated clips, carries
 * items and enters and leaves home through a separate door skeleton. Custom states numbered 1000
 * and up are started in setState2 and advanced each frame in onUpdate; lower states go to
 * WalkingActor. Every clip played on track 0 goes through the playAnimation override, which puts
 * the matching hand clip on tracks 1 and 2 through getSeparatedAnimation. handsCarrying and
 * carryState are written by attachItemToHand and clearItems and read by the hand-track lookup,
 * getHomeInAnimPair and onDirectionChanged. The protected members at the end give subclasses
 * further names for the walker's state, clips, route and timing.
 */
package app.character

import app.actor.DeferredBodyActor
import app.landscape.spine.SpineBodyController
import core.DebugFlags
import core.Logger
import app.gfx.Vec2
import app.landscape3.SummerLandscape
import app.landscape3.Village2Landscape
import app.landscape3.WalkingActor
import app.thunder.ColorTransformHelper
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * skinSource is only read in state 1002 for the skin name; when it is null, or its getSkinName
 * gives null, the skin "normal" is used.
 */
abstract class AvatarController(private val skinSource: Scene?, skeletonCreature: DeferredBodyActor) : WalkingActor(skeletonCreature) {
    /**
     * Set once in init from landscape.refreshViews(); it stays null when that view is not a
     * SummerLandscape, and createUmbrella then adds nothing.
     */
    protected val scene: Village2Landscape?
    private var walkAnimOverride: String? = null
    /**
     * Set by setVariant; getHomeOutAnimPair maps 1 to HOME_OUT_ANIMATIONS[0], 2 to
     * HOME_OUT_ANIMATIONS[1] and any other value to HOME_OUT_ANIMATIONS[2].
     */
    private var variant = 0
    /**
     * True only while onDirectionChanged replays the swapped hand tracks, so getMixDuration
     * returns 0 and those clips start without a blend.
     */
    private var changingDirection = false
    /**
     * The carryState of the last attachItemToHand call, shared by both hands: 0 uses per-hand
     * carry clips, 2 a centered hold on hand 0, and any other value a lowered right-hand clip on
     * hand 0.
     */
    private var carryState = 0
    /**
     * When true, onDirectionChanged returns at once and carried items keep their slots.
     */
    private var fixedDirection = false
    /**
     * Returned as speedScale and used as the timeScale of clips started in playWithCallback, state
     * 1005 and onHomeIn.
     */
    private val animTimeScale = 1.3f
    /**
     * Extra factor for turn clips: multiplied into their timeScale in playWithCallback and
     * returned by speedForAnim for "rotation/" clips.
     */
    private val rotationTimeScale = 1f
    /**
     * Base ground speed, returned by getWalkSpeed and multiplied by walkScale in currentSpeed.
     */
    @get:JvmName("walkSpeedValue") protected val walkSpeed = 2.2f
    @get:JvmName("runSpeedValue") protected val runSpeed = 5f
    /**
     * Compared with the home-in track time in onUpdate's state 1004; onHomeIn sets it to 3.0 for
     * the HOME_IN_ANIMATIONS[0] clip and 1.0 for the others.
     */
    private var homeInDuration = 1.0f // track time until which the actor still moves towards the door

    /**
     * Index 0 is the hand on slot object_l, whose clips play on track 1; index 1 is object_r on
     * track 2.
     */
    private var handsCarrying = arrayOf(false, false)

    init {
        // refreshViews() is called here only to reach the scene; the cast yields null for any
        // other landscape type.
        scene = (landscape.refreshViews() as? SummerLandscape)?.life
        setTurnRate(50f)
        setStepLength(49.765625f)
        setStepMax(20f)
        // The walker starts in walking mode, so the walk speeds apply until a subclass calls
        // setRunMode.
        startWalking()
    }

    @get:JvmName("speedScaleValue") protected val speedScale: Float
        get() = animTimeScale

    override fun getWalkSpeed(): Float = walkSpeed

    override fun getRunSpeed(): Float = runSpeed

    override fun getSpeedScale(): Float = speedScale

    /** The side the walker goes (1 left, 2 right). */
    protected fun currentDirection(): Int = direction

    /** The items it carries, by name. */
    @get:JvmName("attachmentsValue") protected val attachments get() = getAttachments()

    protected fun setFixedDirection(value: Boolean) {
        this.fixedDirection = value
    }

    protected fun setWalkAnimOverride(value: String?) {
        this.walkAnimOverride = value
    }


    /**
     * Returns the crossfade in seconds from cur to next, and the first matching rule wins. For
     * example, cur "rotation/rotation" and next "rotation/rotation_45" return 0 at the
     * both-rotation rule before the 0.3 rule for "rotation/rotation". A plain "walk/walk" into
     * "rotation_walk/0_to_45" is the only case given 0.5.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (changingDirection) return 0f
        if (next.endsWith("/walk_back") || next.endsWith("/walk_face")) return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f
        if (cur.startsWith("separated_rotation/") && next.startsWith("separated_rotation/")) return 0f
        if (cur == "rotation/rotation") return 0.3f
        if (next.startsWith("home_in/")) return 0.3f

        // A carried item passing from one hand clip to the other is cut with no blend, so the two
        // hand poses never mix.
        if (cur.endsWith("/hand_carry_right") && next.endsWith("/hand_carry_left") || cur.endsWith("/hand_carry_left") && next.endsWith(
                "/hand_carry_right"
            )
        ) return 0f

        if (next.endsWith("/hand_carry") || next.endsWith("/hand_lowered")) return 0.3f
        if (next.startsWith("home_out")) return 0f
        if (next == "umbrella/end_left") return 0f

        if (cur == "walk/walk" && (next == "rotation_walk/0_to_45" || next == "rotation_walk/0_to_back45")) return 0.5f
        return 0.3f
    }

    /**
     * Plays a turn clip once on track 0, and at its end plays the turn clip for nextWalkAnim if
     * getRotationAnimation gives one. callback runs when that second clip ends, or at once when
     * there is none.
     */
    private fun playWithCallback(anim: String, nextWalkAnim: String, reversed: Boolean, callback: () -> Unit) {

        val e = playAnimation(0, anim, false, false)
        // With the default scale, 1.3 times 1 gives 1.3. A null entry means no listener is set, so
        // callback never runs.
        if (e != null) e.timeScale = speedScale * rotationTimeScale

        e?.setListener(landscape.stage) { _, type, _, _ ->
            // type 3 marks the end of the animation
            if (type == 3) {
                val newAnim = getRotationAnimation(nextWalkAnim, reversed)

                // The new facing is applied only after the first turn clip has finished.
                faceDirection()
                if (newAnim != null) {
                    val nextEntry = playAnimation(0, newAnim, false, false, true)
                    nextEntry?.setListener(landscape.stage, AnimationEndListener(callback))
                }
                else callback()
            }
        }
    }

    /**
     * Uses the turn-and-angle logic only for skeletons that have "rotation/rotation"; other
     * skeletons keep the base behavior.
     */
    override fun updateDirection(direction: Int) {
        if (spineObject.state.hasAnimation("rotation/rotation")) {
            spineObject.alpha = 1f
            setCurrentPos(Vec2(actor.worldX, actor.worldZ))
            // The target is the route point for direction plus targetOffset, and offPos is its
            // offset from the walker's own position.
            val finalPos = getRouteGraph().getPoint(direction).getPosition().add(targetOffset)
            val offPos = relativeOffset(currentPos, finalPos)

            val delta = offPos.normalized()
            // reversed is true unless the normalized offset points below -0.1 in y; it chooses
            // between the face-side and back-side walk clips.
            val reversed = delta.y > -.1f
            val walkAngle = delta.angle() * 57.29578f // radians to degrees
            // The horizontal sign picks the side. An offset of (3, -5) gives direction 2 with
            // reversed false, and (-3, 5) gives direction 1 with reversed true.
            var newDirection = if (offPos.x > 0f) 2 else 1
            if (currentDirection() != newDirection) {
                setDirection(newDirection)
                var swAnim: String? = getRotationAnimation(trackAnims[0], reversed)

                // An override clip skips the immediate turn, because getWalkAnimation would return
                // the override whatever the angle.
                if (swAnim != null && walkAnimOverride == null) {
                    // rotate immediately
                    val anim = getWalkAnimation(walkAngle, reversed)
                    playWithCallback(swAnim, anim, reversed) { playAnimation(0, anim, loop = true, fade = true) }
                } else {
                    // play "..walk/walk..", then animate.
                    reversed.let { it -> swAnim = getRotationAnimation(trackAnims[0], !it) }
                    val newAnim = getWalkAnimation(walkAngle, reversed)

                    val transAnim = getTransitionAnim(trackAnims[0], newAnim)
                    if (swAnim != null)
                        // The turn plays with !reversed and then "walk/walk"; the callback object
                        // is built from transAnim, this and newAnim.
                        playWithCallback(swAnim!!, "walk/walk", !reversed, ShowTextPairAction(transAnim, this, newAnim))
                    else {
                        // No turn clip in either direction: the facing flips at once and the walk
                        // clips start directly.
                        Logger.warn("=== " + actor.name + ": no smooth transition from \"" + trackAnims[0] + "\" to \"" + newAnim + "\". Animation can look weird")
                        faceDirection()
                        if (transAnim != null) {
                            playAnimation(0, transAnim, loop = false, fade = false)
                            playAnimation(0, newAnim, loop = true, fade = true)
                        } else {
                            // A plain walk gets its start clip played first, as in
                            // getTransitionAnim.
                            if (newAnim == "walk/walk") playAnimation(0, "walk/walk_start", loop = false, fade = true)
                            playAnimation(0, newAnim, loop = true, fade = true)
                        }
                    }
                }
            } else {
                // Same side as before: no turn, only a bridge clip between walk angles when one
                // exists.
                faceDirection()
                val newAnim = getWalkAnimation(walkAngle, reversed)
                val transAnim = getTransitionAnim(trackAnims[0], newAnim)
                if (transAnim != null) {
                    playAnimation(0, transAnim, loop = false, fade = false)
                    playAnimation(0, newAnim, loop = true, fade = true)
                }
                else playAnimation(0, newAnim, loop = true, fade = true)
            }

        } else {
            super.updateDirection(direction)
        }
    }

    /**
     * Picks the walk clip by angle bands: below 20 degrees straight, below 60 diagonal, otherwise
     * face or back. With moveMode "walk", reversed false and walkAngle 45 the result is
     * "walk/diagonal_walk_from_45". In run mode the angle is ignored.
     */
    protected open fun getWalkAnimation(walkAngle: Float, reversed: Boolean): String {
        if (walkAnimOverride != null) return checkNotNull(walkAnimOverride)
        if (moveMode == "run") return "$moveMode/run"
        if (reversed) {
            return if (walkAngle < 20f) "$moveMode/$moveMode"
            else if (walkAngle < 60f) "$moveMode/diagonal_walk_45"
            else "$moveMode/walk_face"
        }
        return if (walkAngle < 20f) "$moveMode/$moveMode"
        else if (walkAngle < 60f) "$moveMode/diagonal_walk_from_45"
        else "$moveMode/walk_back"
    }

    /**
     * All three item slots are emptied whatever itemName is, but only itemName leaves the
     * attachments map. carryState is left as it was.
     */
    fun clearItems(itemName: String) {
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        this.handsCarrying[1] = false
        this.handsCarrying[0] = false
    }

    /**
     * The door is a sibling body in skeletonContainer, found by name; it is null when missing or
     * not a DeferredBodyActor.
     */
    private fun findDoor(): DeferredBodyActor? {
        return skeletonContainer.getChildByNameOrNull("door") as? DeferredBodyActor
    }

    /**
     * Builds an umbrella body from the "grandpa" directory and atlas with skeleton umbrella.skel,
     * and adds it to the scene container once loaded. The actor is not stored on this controller.
     */
    protected fun createUmbrella() {
        val bc = SpineBodyController(landscape.refreshViews(), SpineObject(landscape.stage))
        bc.setDirName("grandpa")
        bc.setAtlasName("grandpa")
        bc.setSkeletonNames(arrayOf("umbrella.skel"))
        bc.setAnimationName("animation")
        val umbrella = DeferredBodyActor(landscape, bc)
        umbrella.name = "umbrella"
        umbrella.setScale(1f)
        umbrella.runWhenLoaded {
            scene?.container?.addChild(umbrella)
        }
    }

    /**
     * States below 1000 belong to the base walker. Custom states record stateId and stateArg
     * first, because onUpdate switches on stateId.
     */
    override fun setState2(state: Int, arg: Int) {
        if (state < 1000) {
            super.setState2(state, arg)
            return
        }
        stateId = state
        stateArg = arg
        when (state) {
            1001 -> {
                // Blanking the recorded clip makes getRotationAnimation and getTransitionAnim see
                // no known clip, so both give null until a new clip is played.
                trackAnims[0] = ""
                spineObject.setSkeleton("grandpa.skel")
                playAnimation(0, "walk/walk")
                // Skeleton and skin changes are instant: after the change the walker goes straight
                // back to base state 3.
                super.setState2(3, 0)
            }

            1002 -> {
                // setToSetupPose after setSkin resets the bones to the new skin's setup pose.
                spineObject.skeleton.setSkin(skinSource?.getSkinName() ?: "normal")
                spineObject.skeleton.setToSetupPose()
                super.setState2(3, 0)
            }

            1003 -> {
                val tt = listOf("naked_flowers", "naked_gray", "naked_strip")

                spineObject.skeleton.setSkin(tt.random(Random))
                spineObject.skeleton.setToSetupPose()
                super.setState2(3, 0)
            }

            1004 -> {
                // A walker not already facing direction 1 turns first. The reversed turn clip
                // leads straight into onHomeIn when it ends; otherwise the non-reversed turn runs
                // with a walk follow-up.
                if (currentDirection() != 1) {
                    var swAnim: String? = getRotationAnimation(trackAnims[0], true)
                    if (swAnim != null) {
                        playAnimation(0, swAnim, loop = false)?.setListener(landscape.stage) { _, type, _, _ -> if (type == 3) onHomeIn() }
                        return
                    }
                    swAnim = getRotationAnimation(trackAnims[0], false)
                    val transAnim = getTransitionAnim(trackAnims[0], "walk/walk")
                    if (swAnim != null) {
                        playWithCallback(swAnim, "walk/walk", false, ShowTextAction(transAnim, this))
                        return
                    }
                }
                // Reached when already facing direction 1, or when no turn clip exists for the
                // current clip.
                onHomeIn()
            }

            1005 -> {
                setDirection(2)
                faceDirection()
                // The walker starts hidden at route point 2's x with Z 457; onUpdate's 1005 branch
                // fades it in and moves it forward.
                var p = getRouteGraph().getPoint(2).getPosition()
                actor.worldX = p.x
                actor.worldY = 0f
                actor.worldZ = 457.0f
                spineObject.alpha = 0f
                val anim2 = getHomeOutAnimPair()
                playAnimation(0, anim2.first, loop = false, fade = false)
                // The door's opening clip starts together with the character's clip and at the
                // same speedScale, so the two stay in step.
                val te: SpineTrackEntry? = getSpineObject2()?.setAnimation(0, anim2.second, false, false)
                if (te != null) te.timeScale = speedScale
            }

            1006 -> {
                // arg 1 turns to direction 2 and any other arg to direction 1.
                var newDirection = if (arg == 1) 2 else 1
                if (currentDirection() != newDirection) {
                    setDirection(newDirection)

                    var swAnim: String? = getRotationAnimation(trackAnims[0], true)
                    if (swAnim != null) {
                        playAnimation(0, swAnim, loop = false)?.setListener(landscape.stage) { _, type, _, _ ->
                            if (type == 3) {
                                faceDirection()
                                // After the turn, the clip recorded on track 0 is replayed once
                                // with no mix, and IdleAnimationListener handles its end.
                                val e = playAnimation(0, trackAnims[0], loop = false, fade = false, changeBody = true)
                                e?.mixDuration = 0f
                                e?.setListener(landscape.stage, IdleAnimationListener(this))
                            }
                        }
                        return
                    }
                    // No turn clip: the facing flips at once and the base state takes over.
                    faceDirection()
                }
                super.setState2(3, 0)
            }

            1007 -> {
                spineObject.alpha = 1f
                // States 1007 to 1009 make the walker visible and play one clip; onUpdate advances
                // it with simpleStateUpdate.
                playAnimation(0, "stretch", loop = false)
            }

            1008 -> {
                spineObject.alpha = 1f
                playAnimation(0, "umbrella/start_left", loop = false)
            }

            1009 -> {
                spineObject.alpha = 1f
                // The umbrella is detached before its closing clip plays.
                clearItems("umbrella")
                playAnimation(0, "umbrella/end_left", loop = false)
            }


            else -> {
            }
        }
    }

    /**
     * The door's Spine body, or null when there is no door or its body is not a SpineObject; every
     * door clip call is skipped in that case.
     */
    protected fun getSpineObject2(): SpineObject? {
        val actor = findDoor()
        val body = actor?.bodyCon?.body
        return body as? SpineObject
    }

    /**
     * Playback speed per clip: "walk/walk_start" runs at 0.75, turn clips at rotationTimeScale,
     * the override clip at walkScale; all others use the base rule.
     */
    override fun speedForAnim(i: Int, animation: String): Float {
        if (animation == "walk/walk_start") return 0.75f
        if (animation.startsWith("rotation/")) return rotationTimeScale
        if (animation == walkAnimOverride) return walkScale
        return super.speedForAnim(i, animation)
    }

    /**
     * Ground speed implied by the clip on track 0, and 0 when the track or its name is empty.
     */
    override fun currentSpeed(): Float {
        val entry = spineObject.state.getCurrent(0) ?: return 0f
        val animation = entry.animationName ?: return 0f
        if (animation.startsWith("rotation_walk")) return walkSpeed * walkScale
        // An override clip whose name ends in "run" moves at runSpeed, 5; any other override moves
        // at walkSpeed times walkScale.
        if (animation == walkAnimOverride) return if (animation.endsWith("run")) runSpeed else walkSpeed * walkScale
        return when (animation) {
            "walk/walk_finish" -> 0f
            "rotation/rotation" -> 0f
            "rotation/rotation_45", "rotation/rotation_from_45" -> {
                // The 45-degree turns slow to a stop mid-turn and speed back up: progress 0.25
                // gives |0.25 - 0.5| * 2 = 0.5, 0.5 gives 0, and 1 gives 1.
                val p = entry.trackTime / entry.trackDuration
                abs(p - .5f) * 2f
            }
            else -> {
                super.currentSpeed()
            }
        }
    }

    private fun isCarryingItem(): Boolean {
        return handsCarrying[0] || handsCarrying[1]
    }

    protected open fun getHomeInAnimPair(): Pair<String, String> {
        // About one time in three, when both hands are empty and the skeleton has the clip, the
        // HOME_IN_ANIMATIONS[0] clip is paired with the "open_home_in_scene" door clip.
        if (Random.nextFloat() < 0.333f && !isCarryingItem() && spineObject.state.hasAnimation(HOME_IN_ANIMATIONS[0]))
            return Pair(HOME_IN_ANIMATIONS[0], "open_home_in_scene")
        // Otherwise the second clip is used if present, else the third, both paired with
        // "open_home_in".
        val anim = if (spineObject.state.hasAnimation(HOME_IN_ANIMATIONS[1])) HOME_IN_ANIMATIONS[1] else HOME_IN_ANIMATIONS[2]
        return Pair(anim, "open_home_in")
    }

    protected open fun getHomeOutAnimPair(): Pair<String, String> {
        // Returns the character clip and the matching door clip. Variant 2 with the sad clip
        // present, and a door that has "open_home_out_sad", gives that pair.
        val animNormal: String = when (variant){ 1-> HOME_OUT_ANIMATIONS[0]; 2 -> HOME_OUT_ANIMATIONS[1]; else -> HOME_OUT_ANIMATIONS[2]}
        val anim = if (spineObject.state.hasAnimation(animNormal)) animNormal else "home_out"
        val openAnim: String =  if (anim == HOME_OUT_ANIMATIONS[0]) "open_home_out_happy" else if (anim == HOME_OUT_ANIMATIONS[1]) "open_home_out_sad" else "open_home_out"
        // missing is true only when a door exists and lacks openAnim; with no door, openAnim is
        // kept as chosen.
        val missing = getSpineObject2()?.state?.hasAnimation(openAnim) == false
        return Pair(anim, if (!missing) openAnim else "open_home_out")
    }

    /**
     * Bridge clips only link neighboring angles. "walk/walk" to "walk/diagonal_walk_45" gives
     * "rotation_walk/0_to_45", but "walk/walk" to "walk/walk_face" gives null and the new clip
     * starts without a bridge.
     */
    override fun getTransitionAnim(cur: String, next: String): String? {
        var transition: String? = null
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/walk") transition = "walk/walk_start"
        } else if (cur == HOME_OUT_ANIMATIONS[0] || cur == HOME_OUT_ANIMATIONS[1] || cur == HOME_OUT_ANIMATIONS[2]) {
            if (next == "walk/walk") transition = "walk/walk_start"
        } else if (cur == "walk/walk") {
            if (next == "walk/diagonal_walk_45") transition = "rotation_walk/0_to_45"
            else if (next == "walk/diagonal_walk_from_45") transition = "rotation_walk/0_to_back45"
        } else if (cur == "walk/diagonal_walk_45") {
            if (next == "walk/walk") transition = "rotation_walk/45_to_0"
            else if (next == "walk/walk_face") transition = "rotation_walk/45_to_90"
        } else if (cur == "walk/walk_face") {
            if (next == "walk/diagonal_walk_45") transition = "rotation_walk/90_to_45"
        } else if (cur == "walk/diagonal_walk_from_45") {
            if (next == "walk/walk") transition = "rotation_walk/back45_to_0"
            else if (next == "walk/walk_back") transition = "rotation_walk/back45_to_back90"
        } else if (cur == "walk/walk_back") {
            if (next == "walk/diagonal_walk_from_45") transition = "rotation_walk/back90_to_back45"
        }

        return transition
    }

    /**
     * Faces direction 1 and starts the home-in clip together with its door clip. The two branches
     * differ only in homeInDuration, which sets when onUpdate moves the walker behind the door.
     */
    private fun onHomeIn(reversed: Boolean = false) {
        setDirection(1)
        faceDirection()
        val anim = getHomeInAnimPair()
        if (anim.first == HOME_IN_ANIMATIONS[0]) {
            playAnimation(0, anim.first, false, reversed)
            val doorEntry: SpineTrackEntry? = getSpineObject2()?.setAnimation(0, anim.second, false, false)
            if (doorEntry != null) doorEntry.timeScale = speedScale
            homeInDuration = 3.0f
        } else {
            playAnimation(0, anim.first, false, reversed)
            val doorEntry: SpineTrackEntry? = getSpineObject2()?.setAnimation(0, anim.second, false, false)
            if (doorEntry != null) doorEntry.timeScale = speedScale
            homeInDuration = 1.0f

        }
    }

    /**
     * Besides the base reset, any umbrella is dropped and the color transform is rebuilt.
     */
    override fun resetState() {
        super.resetState()
        clearItems("umbrella")
        resetColorTransform()
    }

    /**
     * Starts from the values 1, 1, 1, 1, 0, 0, 0, 0 and passes them, with the landscape context
     * and the actor's distance in meters, to ColorTransformHelper before applying them.
     */
    fun resetColorTransform(){
        val colors = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

        ColorTransformHelper.computeColorTransform(landscape.context, colors, actor.getDistanceMeters())
        spineObject.setColorTransform(colors)
        spineObject.applyColorTransform()
    }

    fun setVariant(index: Int) {
        variant = index
    }

    override fun onStart() {
        // Like state 1005, the walker starts hidden at route point 2, here at that point's y plus
        // 2 for Z.
        val p = getRouteGraph().getPoint(2).getPosition()
        actor.worldX = p.x
        actor.worldZ = p.y + 2
        spineObject.alpha = 0.0f
        super.onStart()
    }

    override fun stateName(state: Int): String {
        when (state) {
            1001 -> return "SKEL_MAN"
            1002 -> return "SKIN_DEFAULT"
            1003 -> return "SKIN_NAKED"
            1004 -> return "HOME_IN"
            1005 -> return "HOME_OUT"
            1006 -> return "TURN"
            1007 -> return "STRETCH"
            1008 -> return "UMBRELLA_OPEN"
            1009 -> return "UMBRELLA_CLOSE"
            else -> return super.stateName(state)
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // dt is in milliseconds, so 16 becomes 0.016 seconds.
        var sec = dt * 0.001f
        when (stateId) {
            1, 10, 11 -> {
                val tp = currentCmd.second
                // currentCmd.second is the command's target node; only node 2 and node 2 + 32 get
                // the Z easing.
                if (tp == 2 || tp == 2 + 32) {
                    val finalP = getRouteGraph().getPoint(tp).getPosition()
                    if (finalP.y > 0.1f) {
                        if (actor.worldZ > finalP.y) {
                            velocity.components[2] = 0f
                            // Eases Z toward the target with a time-based exponential. At dt = 16,
                            // sec is 0.016 and the remaining gap shrinks to exp(-0.16), about
                            // 0.85, per update. The Z velocity is zeroed so the decay is not
                            // fought by movement.
                            actor.worldZ = finalP.y + (actor.worldZ - finalP.y) * exp(-sec * 10f)
                        }
                    }
                }
            }

            1004 -> {
                // Home-in ends when track 0 is empty or its clip completes: the walker is hidden
                // and returns to state 3.
                var entry = trackEntries[0]
                when (entry) {
                    null -> {
                        spineObject.alpha = 0.0f
                        setState2(3)
                    }

                    else -> {
                        var a = entry.animationName
                        // The door follows the character's track time only while a home-in clip
                        // plays; otherwise the door is held at time 0. The chosen pair's first
                        // clip is added so a subclass's own home-in clip also counts.
                        var trackTime = if ((HOME_IN_ANIMATIONS + getHomeInAnimPair().first).contains(a)) entry.trackTime else 0f
                        getSpineObject2()?.state?.getCurrent(0)?.trackTime = trackTime

                        // After homeInDuration seconds, the actor is pushed to Z 457 (behind the
                        // door). Before that, it is pulled toward route point 2 by a fraction
                        // equal to the track time capped at 1, and its velocity fades with it.
                        if (trackTime > homeInDuration)
                            actor.worldZ = 457.0f
                        else {
                            val finalP = getRouteGraph().getPoint(2).getPosition()
                            // With trackTime 0.25 the walker covers a quarter of the remaining gap
                            // and keeps 0.75 of its velocity. From 1 second on it snaps to the
                            // point and stops.
                            val pull = min(trackTime, 1f)
                            actor.worldX += (finalP.x - actor.worldX) * pull
                            actor.worldZ += (finalP.y - actor.worldZ) * pull
                            velocity = velocity.scale(1.0f - pull)
                        }
                        if (entry.isComplete) {
                            spineObject.alpha = 0.0f
                            setState2(3)
                        }
                    }
                }
            }

            1005 -> {
                var entry = trackEntries[0]
                if (entry == null) {
                    setState2(3)
                    return
                }

                var trackTime = entry.trackTime
                // Alpha rises linearly from 0 at 0.2 seconds to 1 at 0.7; at 0.45 it is 0.5.
                spineObject.alpha = min((trackTime - 0.2f) / 0.5f, 1f)

                if (trackTime > 1.0f) {
                    actor.worldZ = 455.0f
                }

                val duration = entry.trackDuration
                // Home-out hands back 0.6 seconds before the clip's end; a 2-second clip ends the
                // state once trackTime passes 1.4.
                if (entry.isComplete || trackTime > duration - 0.6f) {
                    actor.worldZ = 455.0f
                    setState2(3)
                }
            }

            1007, 1009 -> {
                simpleStateUpdate(0, sec)
            }

            1008 -> {
                // The callback given to simpleStateUpdate attaches the umbrella to hand 0 with
                // carryState 0 at (0, 0.93).
                simpleStateUpdate(0, sec, {
                    attachItemToHand(0, 0, "umbrella", 0.0f, 0.93f)
                })
            }
        }
    }

    /**
     * Picks the turn clip for the current clip. Straight, 45-degree, home-out, umbrella and
     * stretch clips turn with "rotation/rotation" only when reversed; the back-diagonal clip turns
     * only when not reversed. Anything else gives null.
     */
    protected open fun getRotationAnimation(walkAnim: String, reversed: Boolean): String? {
        var newAnim: String? = null
        if (walkAnim == "walk/walk" || walkAnim == "walk/diagonal_walk_45" || walkAnim == HOME_OUT_ANIMATIONS[0] || walkAnim == HOME_OUT_ANIMATIONS[1] || walkAnim == HOME_OUT_ANIMATIONS[2] || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "stretch") {
            if (reversed) newAnim = "rotation/rotation"
        } else if (walkAnim == "walk/diagonal_walk_from_45") {
            if (!reversed) newAnim = "rotation/rotation_from_45"
        }
        return newAnim
    }

    private fun isLeftRightTransition(state: String): Boolean {
        return state.endsWith("left_to_right") || state.endsWith("right_to_left")
    }

    // Name of the hand track animation that accompanies the body animation, or "" if there is none
    private fun getSeparatedAnimation(anim: String, hand: Int): String {
        var result = ""
        // An empty hand gets no clip. For carryState 2 and any value other than 0, hand 1 has
        // empty parts, so it returns "".
        if (handsCarrying[hand]) {
            val carryState = this.carryState
            val walkPart = if (carryState == 0) {
                if (hand == 0) "hand_carry_left" else "hand_carry_right"
            } else if (carryState == 2) {
                if (hand == 0) "hand_carry" else ""
            } else {
                if (hand == 0) "hand_lowered_right" else ""
            }
            val rotationPart = if (carryState == 0) {
                if (hand == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            } else if (carryState == 2) {
                if (hand == 0) "hand_carry" else ""
            } else {
                if (hand == 0) "hand_lowered_right" else ""
            }
            if (walkPart.isEmpty() && rotationPart.isEmpty()) return ""
            // Walking clips use walkPart and the three "rotation/" clips use rotationPart. Hand 1,
            // carryState 0 and "walk/walk_face" give "separated_walk_90/hand_carry_right".
            result = when (anim) {
                "walk/walk", "walk/walk_start" -> "separated_walk/$walkPart"
                HOME_IN_ANIMATIONS[0] -> "separated_home_in_scene/$walkPart"
                HOME_IN_ANIMATIONS[1], HOME_IN_ANIMATIONS[2] -> "separated_home_in_direct/$walkPart"
                HOME_OUT_ANIMATIONS[0], HOME_OUT_ANIMATIONS[1], HOME_OUT_ANIMATIONS[2] -> "separated_walk/$walkPart"
                "walk/diagonal_walk_45" -> "separated_walk_45/$walkPart"
                "walk/walk_face" -> "separated_walk_90/$walkPart"
                "walk/diagonal_walk_from_45" -> "separated_walk_back45/$walkPart"
                "walk/walk_back" -> "separated_walk_back90/$walkPart"
                "rotation/rotation" -> "separated_rotation/$rotationPart"
                "rotation/rotation_45" -> "separated_rotation_45/$rotationPart"
                "rotation/rotation_from_45" -> "separated_rotation_from_45/$rotationPart"
                "rotation_walk/0_to_45" -> "separated_rotation_0_to_45/$walkPart"
                "rotation_walk/0_to_back45" -> "separated_rotation_0_to_back45/$walkPart"
                "rotation_walk/45_to_0" -> "separated_rotation_45_to_0/$walkPart"
                "rotation_walk/45_to_90" -> "separated_rotation_45_to_90/$walkPart"
                "rotation_walk/90_to_45" -> "separated_rotation_90_to_45/$walkPart"
                "rotation_walk/back45_to_back90" -> "separated_rotation_back45_to_back90/$walkPart"
                "rotation_walk/back45_to_0" -> "separated_rotation_back45_to_0/$walkPart"
                "rotation_walk/back90_to_back45" -> "separated_rotation_back90_to_back45/$walkPart"
                else -> ""
            }
        }
        return result
    }

    /**
     * Every track-0 clip also refreshes tracks 1 and 2: a hand with a matching clip plays it with
     * the same loop, fade and changeBody values, and the other hand's track is cleared with 0.2.
     */
    override fun playAnimation(track: Int, name: String, loop: Boolean, fade: Boolean, changeBody: Boolean): SpineTrackEntry? {
        val entry = super.playAnimation(track, name, loop, fade, changeBody)
        if (track == 0) {
            for (hand in 0 until 2) {
                val separated = getSeparatedAnimation(name, hand)
                if (separated != "") {
                    super.playAnimation(hand + 1, separated, loop, fade, changeBody)
                } else {
                    clearTrack(hand + 1, 0.2f)
                }
            }
        }
        return entry
    }

    override fun onDirectionChanged() {
        // A centered item (carryState 2) needs no hand swap.
        if (carryState == 2 || fixedDirection) return
        if (DebugFlags.enabled && isDebug()) {
            Logger.debug("===" + actor.name + ".onChangeDirection()")
        }
        for (entry in attachments.entries) {
            val attachment = entry.value
            val oldSlot = attachment.slot
            // Items on either hand slot move to the other slot; attachments on any other slot,
            // such as center_obj, are skipped.
            if (attachment.slot == "object_l" && attachment.bone == "object_l") {
                attachment.slot = "object_r"
                attachment.bone = "object_r"
            } else {
                if (attachment.slot != "object_r" || attachment.bone != "object_r") continue
                attachment.slot = "object_l"
                attachment.bone = "object_l"
            }
            if (DebugFlags.enabled && isDebug()) {
                Logger.debug("===" + actor.name + ".attachItemToHand(slot=" + attachment.slot + " bone=" + attachment.bone + " angle=" + attachment.angle + ")")
            }
            // Attachments without a Spine body only get their slot and bone renamed.
            val body = attachment.spineObject ?: continue
            spineObject.removeSkeletonFromSlot(oldSlot)
            spineObject.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.mass, attachment.scale, attachment.angle,
                attachment.startX, attachment.startY, attachment.offsetX, attachment.offsetY, attachment.framePosition, body)
        }

        // swap left and right in the hand track animations
        val anims = arrayOf(trackAnims[2], trackAnims[1])
        for (i in anims.indices) {
            // A placeholder lets left and right trade places; with direct replaces both would end
            // as "right". "separated_walk/hand_carry_right" becomes
            // "separated_walk/hand_carry_left".
            anims[i] = anims[i].replace("left", "__temporary123__").replace("right", "left").replace("__temporary123__", "right")
        }
        changingDirection = true
        for (i in 0 until 2) {
            if (handsCarrying[i]) clearTrack(i + 1, 0f)
        }
        // Swaps the two flags in place: the also block stores the old value of index 0 into index
        // 1 before index 0 is assigned.
        handsCarrying[0] = handsCarrying[1].also { handsCarrying[1] = handsCarrying[0] }
        for (i in 0 until 2) {
            if (handsCarrying[i]) {
                val leftRight = isLeftRightTransition(anims[i])
                // Left-to-right transition clips play once with changeBody; every other hand clip
                // loops.
                playAnimation(i + 1, anims[i], !leftRight, false, leftRight)
            }
        }
        changingDirection = false
    }

    /**
     * carryState 2 uses center_obj at angle 0 for hand 0 and leaves hand 1 with empty slot and
     * bone names. Other states use object_l or object_r at 90 degrees.
     */
    fun attachItemToHand(hand: Int, carryState: Int, itemName: String, x: Float, y: Float, offset: Vec2 = Vec2.zero(), startOffset: Vec2 = Vec2.zero(), framePosition: Float = 0.0f) {
        var slot = ""
        var boneName = ""

        if (carryState == 2) {
            if (hand == 0) {
                slot = "center_obj"
            }
        } else {
            if (hand == 0) {
                slot = "object_l"
            } else {
                slot = "object_r"
            }
        }

        if (carryState == 2) {
            if (hand == 0) {
                boneName = "center_obj"
            }
        } else {
            if (hand == 0) {
                boneName = "object_l"
            } else {
                boneName = "object_r"
            }
        }
        var angle = if (carryState == 2) 0f else 90f
        offset.rotate(angle)

        if (DebugFlags.enabled && isDebug()) {
            Logger.debug("===" + actor.name + ".attachItemToHand(slot=" + slot + " bone=" + boneName + " item=" + itemName + " angle=" + angle + ")")
        }
        addAttachment(slot, boneName, x, y, angle, startOffset.x, startOffset.y, offset.x, offset.y, framePosition, itemName)
        // The flags and carryState set here decide the hand clips chosen by later track-0 plays.
        handsCarrying[hand] = true
        this.carryState = carryState
    }

    // The walker's state, clips and route under the names the character scenes use.

    protected val rng: Random
        get() = random
    @JvmName("randomSource") protected fun getRandom(): Random = random

    @get:JvmName("elapsedTimeValue")
    protected val elapsedTime: Float
        get() = getElapsedTime()
    protected fun elapsedTime(): Float = getElapsedTime()

    /** Told when the rain that set the scene's mood stops: the scenes then wind up and go home. */
    @get:JvmName("onCompleteEventSignal")
    protected val onCompleteEvent: rs.lib.mp.event.Signal<rs.lib.mp.event.Event> by lazy {
        // Built on first access, so the base complete event is relayed as a "complete" Event only
        // from then on.
        rs.lib.mp.event.Signal<rs.lib.mp.event.Event>().also { relay ->
            getOnCompleteEvent().add { relay.dispatch(rs.lib.mp.event.Event("complete")) }
        }
    }
    protected val queue get() = commands

    /** The next commands, once the queue is empty (as fillCommands). */
    protected open fun planActions() {
    }

    /**
     * The base walker asks for commands through fillCommands; by default planActions adds none.
     */
    override fun fillCommands() = planActions()

    protected fun queueState(state: Int) {
        // A state command with argument 0, taken in queue order with the other commands.
        commands.add(Pair(state, 0))
    }

    /** Queues a walk along the route to [node], from wherever the walker then stands. */
    protected fun queueWalkToNode(node: Int) {
        commands.add(Pair(14, node))
    }

    protected fun addPath(from: Int, to: Int) = addRouteSegments(from, to)

    /**
     * transitionTo, requestState and switchState all call setState.
     */
    protected fun transitionTo(state: Int) = setState(state)
    protected fun requestState(state: Int) = setState(state)
    protected fun switchState(state: Int) = setState(state)

    protected var stateParam: Int
        get() = stateArg
        set(value) {
            stateArg = value
        }

    protected val spineBody get() = spineObject
    protected fun getSpineActor(): SpineObject = spineObject
    protected val homeSpine get() = getSpineObject2()

    protected val graph get() = routeGraph
    protected fun getPathGraph() = routeGraph

    /** The route node nearest to where the walker stands. */
    protected fun getCurrentNodeId(): Int = routeGraph.findClosestNode(getSpinePos(), routeGraph.nodes.keys.toList())

    protected val position: Vec2
        get() = getSpinePos()

    protected val directionValue: Int
        get() = direction

    protected fun setMode(mode: Int) = setDirectionMode(mode)

    /** Turns the walker to face [direction] and holds it there. */
    protected fun faceTowards(direction: Int) {
        setDirection(direction)
        faceDirection()
    }

    protected fun stopWalking() {
        // Only the velocity is zeroed; the clip on track 0 keeps playing.
        velocity = app.gfx.Vec3(0f)
    }

    protected fun getMoveDirection(): app.gfx.Vec3 = velocity

    protected fun getCurrentAnimNames(): Array<String> = trackAnims
    protected fun trackEntries(): Array<SpineTrackEntry?> = trackEntries
    /**
     * Gives the move mode from getMoveMode, not the name of a clip.
     */
    protected fun currentAnim(): String = getMoveMode()
    protected fun variant(): Int = variant

    protected fun isDebugTarget(): Boolean = isDebug()
    protected fun isLogEnabled(): Boolean = isDebug()

    protected fun playAnim(trackIndex: Int, name: String, reset: Boolean) = playAnimation(trackIndex, name, reset)

    /** Plays [name] on [track] (looped or once, faded in or not). */
    fun showText(track: Int, name: String, loop: Boolean, fade: Boolean) = playAnimation(track, name, loop, fade)

    /** Set while a clip plays before going home; the home-in follows when the clip ends. */
    var isTalking = false
        set(value) {
            field = value
            // Only the clip on track 0 at the moment of setting gets the listener, and nothing
            // happens when the track is empty. If the flag is cleared first, the clip's end does
            // nothing.
            if (value) trackEntries[0]?.setListener(landscape.renderer) { _, type, _, _ -> if (type == 3 && isTalking) stopTalking() }
        }

    fun stopTalking() {
        isTalking = false
        // Starts the home-in clips without setting stateId to 1004, so onUpdate's home-in branch
        // runs only if that state is already current.
        onHomeIn()
    }

    /**
     * advanceAnimation, advanceWalk, updateAnim and updateTrack all call simpleStateUpdate with
     * the same arguments.
     */
    protected fun advanceAnimation(track: Int, dt: Float, onEnd: () -> Unit = {}) = simpleStateUpdate(track, dt, onEnd)
    protected fun advanceWalk(track: Int, dt: Float, onEnd: () -> Unit = {}) = simpleStateUpdate(track, dt, onEnd)
    protected fun updateAnim(track: Int, dt: Float, onEnd: () -> Unit = {}) = simpleStateUpdate(track, dt, onEnd)
    protected fun updateTrack(track: Int, dt: Float, onEnd: () -> Unit = {}) = simpleStateUpdate(track, dt, onEnd)

    protected fun attachItemToHand2(hand: Int, carryState: Int, itemName: String, x: Float, y: Float, offset: Vec2 = Vec2.zero(), startOffset: Vec2 = Vec2.zero(), framePosition: Float = 0.0f) =
        attachItemToHand(hand, carryState, itemName, x, y, offset, startOffset, framePosition)

    protected fun setSpeedFactor(value: Float) = setWalkScale(value)
    protected fun setRunMode() = startRunning()
    protected fun setWalkMode() = startWalking()
    protected fun setMoveAnimation(name: String?) = setWalkAnimOverride(name)

    protected fun resetPose() = spineObject.skeleton.setToSetupPose()

    protected val view get() = scene
    protected val parentLayer get() = scene
    @JvmName("sceneOf") protected fun getScene() = scene
    protected val parentContainer: rs.lib.mp.pixi.DisplayContainer
        get() = skeletonContainer
    protected val container: rs.lib.mp.pixi.DisplayContainer
        get() = skeletonContainer

    /** The landscape view the walker stands in. */
    val host: landscape.LandscapeView3
        get() = landscape
    @get:JvmName("landscapeViewValue") protected val landscapeView get() = landscape
    protected val spineHost get() = landscape
    protected fun getLandscapeView() = landscape

    fun animationTimeScale(): Float = animTimeScale

    /** A scene's turn clip for [walkAnim] on top of the usual ones; "" for none. */
    protected open fun turnAnimationFor(walkAnim: String, flag: Boolean): String = ""

    /**
     * True while getCurrentSpeed runs currentSpeed. sceneSpeed then returns null instead of
     * calling getCurrentAnimFactor, which by default calls getCurrentSpeed again, so a nested
     * lookup stops there.
     */
    private var ownSpeedLookup = false

    /** The speed the clip on track 0 moves the walker at; scenes give their own clips' speeds. */
    protected open fun getCurrentSpeed(): Float {
        ownSpeedLookup = true
        try {
            return currentSpeed()
        } finally {
            // The flag is cleared in finally, so an exception from currentSpeed does not leave
            // sceneSpeed returning null.
            ownSpeedLookup = false
        }
    }

    protected open fun getCurrentAnimFactor(): Float = getCurrentSpeed()

    /** The scene's own speed for the clip (getCurrentAnimFactor), or null while that asks the usual one. */
    protected fun sceneSpeed(): Float? = if (ownSpeedLookup) null else getCurrentAnimFactor()

    /**
     * The code relies on index order: HOME_OUT_ANIMATIONS follows the variant mapping and its
     * matching door clips, and HOME_IN_ANIMATIONS[0] is the clip paired with "open_home_in_scene".
     */
    companion object {
        private val HOME_OUT_ANIMATIONS = arrayOf("home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out")
        private val HOME_IN_ANIMATIONS = arrayOf("home_in/scene", "home_in/direct", "home_in")
    }

}
