/*
 * Drives an avatar through a scripted workout built from (state id, argument) pairs. onStart
 * queues these pairs into commands, choosing them by workoutType and by random draws, and only
 * then calls super.onStart(). setState2 handles ids of 2000 and above by playing Spine animations
 * on track 0, and most of those states also zero velocity components 0 and 2. onUpdate advances
 * track 0 for the workout states. For the two moonwalk states it instead slides the actor's world
 * X along a 70-unit span from route node 9, following the moonwalk track's progress. timeScale is
 * recomputed on every update and is returned as the playback speed for the listed fitness
 * animations.
 */
package app.character

import core.Clock
import core.Logger as Debug
import app.actor.DeferredBodyActor
import app.gfx.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class WorkoutActor(scene: Scene?, obj: DeferredBodyActor, private val workoutType: Int, private val mood: MoodTracker) : AvatarController(scene, obj) {
	/**
	 * Indexed by position: 0 wheel idle, 1 wheel start, 2 wheel finish, 3 lotos face finish.
	 * currentSpeed, the wheel and LOTOS2_STOP states, and turnAnimationFor all rely on this order.
	 */
	private val animationNames = arrayOf(
		"fitness/wheel/wheel_idle",
		"fitness/wheel/wheel_start",
		"fitness/wheel/wheel_finish",
		"fitness/lotos_face_finish",
	)
	/**
	 * Starts at 1, so animations played before the first onUpdate run at the unscaled rate.
	 */
	private var timeScale = 1f
	/**
	 * Assigned only when a moonwalk state is entered; reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var trackMoonwalk: SpineTrackEntry

	/**
	 * Plank idle, breath and every lotos animation are not listed, so they fall through to the
	 * superclass speed.
	 */
	override fun speedForAnim(i: Int, name: String): Float {
		return when (name) {
			"fitness/sit_up1",
			"fitness/workout_3",
			"fitness/workout_1",
			"fitness/workout_2",
			"fitness/wheel",
			"fitness/headstand",
			"fitness/workout_plank_start",
			"fitness/workout_plank_finish",
			"fitness/moon_walk" -> timeScale
			"fitness/workout_4" -> timeScale
			"fitness/slopes" -> timeScale
			"fitness/press_anmation" -> timeScale
			"fitness/press_finish" -> timeScale
			"fitness/press_start" -> timeScale
			else -> super.speedForAnim(i, name)
		}
	}

	override fun currentSpeed(): Float {
		val trackEntry = spineObject.state.getCurrent(0)
		if (trackEntry == null) return 0f
		val anim = trackEntry.animationName ?: return 0f
		// q is the fraction of the track played. For the wheel finish, trackTime 0.3 of duration
		// 1.0 gives q 0.3 and double walk speed, while 0.7 gives 0. A zero duration yields NaN or
		// Infinity, which fails q < 0.6, so the result is 0.
		val q = trackEntry.trackTime / trackEntry.trackDuration
		return when (anim) {
			animationNames[0] -> 2f * walkSpeed
			animationNames[1] -> 0.5f * walkSpeed
			animationNames[2] -> if (q < 0.6f) 2f * walkSpeed else 0f
			else -> super.currentSpeed()
		}
	}


	override fun setState2(id: Int, arg: Int) {
		if (app.DebugFlags.enabled) if (this.isDebug()) Debug.debug("===" + actor.name + ".setState(" + this.stateName(id) + ", " + arg + ")")
		// Every SS_ id lies in 2000–2023, so ids below 2000 belong to the superclass.
		if (id < 2000) {
			super.setState2(id, arg)
			return
		}
		// Stored before the when, because the wheel branch reads stateArg and onUpdate dispatches
		// on stateId.
		this.stateId = id
		this.stateArg = arg
		when (id) {
			SS_START_PRESS -> {
				playAnimation(0, PRESS_START_NAME, false)
				// Copies Vec2(0f)'s x and y into velocity components 0 and 2 and leaves component
				// 1 as it is.
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_STOP_PRESS -> playAnimation(0, PRESS_FINISH_NAME, false, true)
			SS_PRESS -> playAnimation(0, PRESS_ANIM_NAME, false, true)
			SS_BREATH -> {
				playAnimation(0, "fitness/breath_after_workout", false, true)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_PLANK_START -> {
				playAnimation(0, PLANK_START_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_PLANK_IDLE -> playAnimation(0, PLANK_IDLE_NAME, false, true)
			SS_PLANK_STOP -> playAnimation(0, PLANK_STOP_NAME, false, true)
			SS_WORKOUT1 -> {
				playAnimation(0, WORKOUT1_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_WORKOUT2 -> {
				playAnimation(0, WORKOUT2_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_WORKOUT3 -> {
				playAnimation(0, WORKOUT3_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_WORKOUT4 -> {
				playAnimation(0, WORKOUT4_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_SLOPES -> {
				playAnimation(0, SLOPES_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_WHEEL -> {
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
				// Queues start, then |stateArg| idle loops, then finish, all on track 0. An
				// argument of 2 gives start, idle, idle, finish, and 0 gives start then finish.
				playAnimation(0, animationNames[1], false)
				for (i in 0 until abs(this.stateArg)) {
					playAnimation(0, animationNames[0], false, true)
				}
				playAnimation(0, animationNames[2], false, true)
			}
			SS_SIT_UP -> {
				playAnimation(0, SIT_UP_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_MOONWALK_R -> {
				// checkNotNull throws IllegalStateException if no track entry comes back. The
				// rotation queued next has a listener: on event type 3 it sets direction 2, faces
				// it and requests state 3.
				trackMoonwalk = checkNotNull(playAnimation(0, MOONWALK_NAME, false))
				playAnimation(0, "rotation/rotation", false, true)?.setListener(
					spineHost.dispatcher,
					{ _: SpineAnimationState, eventType: Int, _: SpineTrackEntry, _: String ->
						if (eventType == 3) {
							setDirection(2)
							faceDirection()
							requestState(3)
						}
					})
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_MOONWALK_L -> {
				// Mirrors the right-hand branch but sets direction 1 in the listener.
				trackMoonwalk = checkNotNull(playAnimation(0, MOONWALK_NAME, false, true))
				playAnimation(0, "rotation/rotation", false, true)?.setListener(
					spineHost.dispatcher,
					{ _: SpineAnimationState, eventType: Int, _: SpineTrackEntry, _: String ->
						if (eventType == 3) {
							setDirection(1)
							faceDirection()
							requestState(3)
						}
					})
			}
			SS_LOTOS1_START -> {
				playAnimation(0, LOTOS1_START_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_LOTOS1_IDLE -> playAnimation(0, LOTOS1_IDLE_NAME, false, true)
			SS_LOTOS1_STOP -> playAnimation(0, LOTOS1_STOP_NAME, false, true)
			SS_LOTOS2_START -> {
				playAnimation(0, LOTOS2_START_NAME, false)
				val vel = velocity
				val zero = Vec2(0f)
				vel.values[0] = zero.x
				vel.values[2] = zero.y
			}
			SS_LOTOS2_IDLE -> playAnimation(0, LOTOS2_IDLE_NAME, false, true)
			SS_LOTOS2_FLY -> playAnimation(0, LOTOS2_IDLE_FLY_NAME, false, true)
			// Index 3 is the lotos face finish animation.
			SS_LOTOS2_STOP -> playAnimation(0, animationNames[3], false, true)
			SS_HEADSTAND -> playAnimation(0, "fitness/headstand", false)

		}
	}

	override fun onUpdate(l: Long) {
		super.onUpdate(l)
		// A speedScale of 2 gives a timeScale of 0.5.
		timeScale = 1f / speedScale
		val t = l / 1000f
		when (stateId) {
			// The moonwalk states are absent here; their branches below move the actor instead.
			SS_START_PRESS, SS_STOP_PRESS, SS_PRESS, SS_BREATH, SS_PLANK_START, SS_PLANK_IDLE, SS_PLANK_STOP, SS_WORKOUT1, SS_WORKOUT2, SS_WORKOUT3, SS_WORKOUT4, SS_SLOPES, SS_WHEEL, SS_SIT_UP, SS_LOTOS1_START, SS_LOTOS1_IDLE, SS_LOTOS1_STOP, SS_LOTOS2_START, SS_LOTOS2_IDLE, SS_LOTOS2_STOP, SS_LOTOS2_FLY, SS_HEADSTAND -> updateTrack(0, t)
			SS_MOONWALK_R -> {
				// p is elapsed / (elapsed + remaining), clamped to [0, 1]. With trackTime 1 and 3
				// remaining, p is 0.25, so X is start + 17.5 here and start + 52.5 in the left
				// branch.
				val opnt_st = routeGraph.getNode(9).position
				val opnt_end = opnt_st.add(Vec2(70f, 0f))
				val kk = trackMoonwalk.trackTime
				val p = kk / (kk + trackMoonwalk.trackRemainingTime)
				val u = min(max(p, 0f), 1f)
				actor.setWorldX(opnt_st.x + (opnt_end.x - opnt_st.x) * u)
			}
			SS_MOONWALK_L -> {
				val opnt_st = routeGraph.getNode(9).position
				val opnt_end = opnt_st.add(Vec2(70f, 0f))
				val kk1 = trackMoonwalk.trackTime
				val p1 = kk1 / (kk1 + trackMoonwalk.trackRemainingTime)
				val u1 = min(max(p1, 0f), 1f)
				// Runs from the right end back to node 9, reversing the right-hand path.
				actor.setWorldX(opnt_end.x + (opnt_st.x - opnt_end.x) * u1)
			}
		}
	}


	private fun addWorkoutItems() {
		// Seeded from Clock.currentTime(), and each of the seven blocks is added exactly once in
		// shuffled order. nextInt's upper bound is exclusive: the press repeats 3–6 times and the
		// plank idle 2–5 times.
		val rn = Random(Clock.currentTime())
		for (aa in (0..6).shuffled()) {
			when (aa) {
				0 -> {
					commands.add(Pair(SS_START_PRESS, 0))
					val n = rn.nextInt(3, 7)
					for (i in 0 until n) {
						commands.add(Pair(SS_PRESS, 0))
					}
					commands.add(Pair(SS_STOP_PRESS, 0))
				}
				1 -> {
					commands.add(Pair(SS_PLANK_START, 0))
					val n = rn.nextInt(2, 6)
					for (i in 0 until n) {
						commands.add(Pair(SS_PLANK_IDLE, 0))
					}
					commands.add(Pair(SS_PLANK_STOP, 0))
				}
				2 -> {
					commands.add(Pair(SS_SLOPES, 0))
				}
				3 -> {
					// q is 1 or 2. Each wheel run is preceded by command 1006, first with argument
					// 1, then with 0.
					val q = rn.nextInt(1, 3)
					commands.add(Pair(1006, 1))
					commands.add(Pair(SS_WHEEL, q))
					commands.add(Pair(1006, 0))
					commands.add(Pair(SS_WHEEL, q))
				}
				4 -> {
					commands.add(Pair(SS_SIT_UP, 0))
				}
				5 -> {
					commands.add(Pair(SS_MOONWALK_R, 0))
					commands.add(Pair(SS_MOONWALK_L, 0))
				}
				6 -> {
					commands.add(Pair(SS_HEADSTAND, 0))
				}
			}
		}
		// Every block sequence ends with the breath state.
		commands.add(Pair(SS_BREATH, 0))
	}

	private fun addWorkoutSetItems() {
		// Picks two distinct workouts out of the four.
		val rnd = (0..3).shuffled().take(2)
		for (a in rnd) {
			when (a) {
				0 -> commands.add(Pair(SS_WORKOUT1, 0))
				1 -> commands.add(Pair(SS_WORKOUT2, 0))
				2 -> commands.add(Pair(SS_WORKOUT3, 0))
				3 -> commands.add(Pair(SS_WORKOUT4, 0))
			}
		}
		commands.add(Pair(SS_BREATH, 0))
	}

	private fun addLotosItems() {
		val rn = Random(Clock.currentTime())
		// Taking 2 of the 2 shuffled values keeps both lotos blocks, only in random order.
		val aw = (0..1).shuffled().take(2)
		for (aa in aw) {
			when (aa) {
				0 -> {
					commands.add(Pair(SS_LOTOS1_START, 0))
					// 4 or 5 idle repeats, since the upper bound is exclusive.
					val n = rn.nextInt(4, 6)
					for (i in 0 until n) {
						commands.add(Pair(SS_LOTOS1_IDLE, 0))
					}
					commands.add(Pair(SS_LOTOS1_STOP, 0))
				}
				1 -> {
					commands.add(Pair(SS_LOTOS2_START, 0))
					val n = rn.nextInt(4, 6)
					for (i in 0 until n) {
						commands.add(Pair(SS_LOTOS2_IDLE, 0))
					}
					val jj2 = rn.nextInt(10)
					// 8 of the 10 possible values choose the fly animation; the rest add one more
					// idle instead.
					if (jj2 < 8) {
						commands.add(Pair(SS_LOTOS2_FLY, 0))
					} else {
						commands.add(Pair(SS_LOTOS2_IDLE, 0))
					}
					commands.add(Pair(SS_LOTOS2_STOP, 0))
				}
			}
		}
	}

	/**
	 * Left empty; the command list is built in onStart instead.
	 */
	override fun fillCommands() {

	}

	override fun onStart() {
		// Only workoutType 2 can draw true, with one chance in two; it selects argument 8 rather
		// than 9 for command 14.
		val needTrainer = workoutType == 2 && random.nextInt(2) == 0
		commands.add(Pair(1001, 0))
		commands.add(Pair(1002, 0))
		commands.add(Pair(1005, 0))
		if (mood.checkDawn()) {
			commands.add(Pair(1007, 0))
		}
		commands.add(Pair(14, if (needTrainer) 8 else 9))
		// Any other workoutType adds no exercise commands, so the queue goes straight to the
		// closing commands.
		when (workoutType) {
			0 -> addWorkoutSetItems()
			1 -> addWorkoutItems()
			2 -> addLotosItems()
		}
		commands.add(Pair(14, 2))
		commands.add(Pair(1004, 0))
		commands.add(Pair(5, 0))
		// Called last, so the whole command list is queued before the superclass starts.
		super.onStart()
	}

	init {
		setDirectionMode(1)
	}

	/**
	 * Gives readable names for the debug log in setState2; unknown ids fall back to the
	 * superclass.
	 */
	override fun stateName(id: Int): String {
		return when (id) {
			SS_START_PRESS -> "START_PRESS"
			SS_STOP_PRESS -> "STOP_PRESS"
			SS_PRESS -> "PRESS"
			SS_BREATH -> "BREATH"
			SS_PLANK_START -> "PLANK_START"
			SS_PLANK_IDLE -> "PLANK_IDLE"
			SS_PLANK_STOP -> "PLANK_STOP"
			SS_WORKOUT1 -> "WORKOUT1"
			SS_WORKOUT2 -> "WORKOUT2"
			SS_WORKOUT3 -> "WORKOUT3"
			SS_WORKOUT4 -> "WORKOUT4"
			SS_WHEEL -> "WHEEL"
			SS_SLOPES -> "SLOPES"
			SS_SIT_UP -> "SIT_UP"
			SS_MOONWALK_R -> "MOONWALK_R"
			SS_MOONWALK_L -> "MOONWALK_L"
			SS_LOTOS1_START -> "LOTOS1_START"
			SS_LOTOS1_IDLE -> "LOTOS1_IDLE"
			SS_LOTOS1_STOP -> "LOTOS1_STOP"
			SS_LOTOS2_START -> "LOTOS2_START"
			SS_LOTOS2_IDLE -> "LOTOS2_IDLE"
			SS_LOTOS2_FLY -> "LOTOS2_FLY"
			SS_LOTOS2_STOP -> "LOTOS2_STOP"
			SS_HEADSTAND -> "HEADSTAND"
			else -> super.stateName(id)
		}

	}

	/**
	 * Falls back to the superclass only when turnAnimationFor returns an empty string.
	 */
	override fun getRotationAnimation(walkAnim: String, reversed: Boolean): String? =
		turnAnimationFor(walkAnim, reversed).ifEmpty { super.getRotationAnimation(walkAnim, reversed) }

	// Finishing animations and the wheel animations turn around with the rotation animation
	override fun turnAnimationFor(walkAnim: String, flag: Boolean): String {
		// Membership in animationNames also covers the lotos face finish at index 3.
		val needsRotation = when (walkAnim) {
			PRESS_FINISH_NAME, "fitness/breath_after_workout", LOTOS1_STOP_NAME -> true
			else -> walkAnim in animationNames
		}
		return if (needsRotation) "rotation/rotation" else super.turnAnimationFor(walkAnim, flag)
	}

	companion object {
		/**
		 * Passed to playAnimation and matched in speedForAnim and turnAnimationFor, so each must
		 * equal the skeleton's animation name exactly as written.
		 */
		private const val PRESS_START_NAME = "fitness/press_start"
		private const val PRESS_FINISH_NAME = "fitness/press_finish"
		private const val PRESS_ANIM_NAME = "fitness/press_anmation"
		private const val SLOPES_NAME = "fitness/slopes"
		private const val PLANK_START_NAME = "fitness/workout_plank_start"
		private const val PLANK_IDLE_NAME = "fitness/workout_plank_idle"
		private const val PLANK_STOP_NAME = "fitness/workout_plank_finish"
		private const val WORKOUT1_NAME = "fitness/workout_1"
		private const val WORKOUT2_NAME = "fitness/workout_2"
		private const val WORKOUT3_NAME = "fitness/workout_3"
		private const val WORKOUT4_NAME = "fitness/workout_4"
		private const val SIT_UP_NAME = "fitness/sit_up1"
		private const val LOTOS1_START_NAME = "fitness/lotos_position_start"
		private const val LOTOS1_IDLE_NAME = "fitness/lotos_position_idle"
		private const val LOTOS1_STOP_NAME = "fitness/lotos_position_finish"
		private const val LOTOS2_START_NAME = "fitness/lotos_face_start"
		private const val LOTOS2_IDLE_NAME = "fitness/lotos_face_idle"
		private const val LOTOS2_IDLE_FLY_NAME = "fitness/lotos_face_idle_levetation"
		private const val MOONWALK_NAME = "fitness/moon_walk"

		/**
		 * The ids are declared out of order but form each value from 2000 to 2023 once. Any new id
		 * must stay at or above 2000, or setState2 hands it to the superclass.
		 */
		const val SS_START_PRESS = 2000
		const val SS_STOP_PRESS = 2001
		const val SS_PRESS = 2002
		const val SS_MOONWALK_R = 2014
		const val SS_MOONWALK_L = 2015
		const val SS_WORKOUT1 = 2007
		const val SS_WORKOUT2 = 2008
		const val SS_WORKOUT3 = 2009
		const val SS_WORKOUT4 = 2010
		const val SS_SLOPES = 2011
		const val SS_WHEEL = 2012
		const val SS_PLANK_START = 2004
		const val SS_PLANK_STOP = 2006
		const val SS_PLANK_IDLE = 2005
		const val SS_SIT_UP = 2013
		const val SS_HEADSTAND = 2023

		const val SS_LOTOS1_START = 2016
		const val SS_LOTOS1_STOP = 2018
		const val SS_LOTOS1_IDLE = 2017
		const val SS_LOTOS2_START = 2019
		const val SS_LOTOS2_STOP = 2022
		const val SS_LOTOS2_IDLE = 2020
		const val SS_LOTOS2_FLY = 2021
		const val SS_BREATH: Int = 2003
	}
}
