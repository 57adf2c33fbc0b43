package app.theme

import app.armature2.ArmatureFactory
import app.armature2.ArmatureFactoryCache
import app.creature.CreatureBody
import app.gfx.Projector
import core.DebugFlags
import landscape.LandscapeView
import sampling.RandomUtils
import street.creature.StreetCreatureContext
import welrivex.Avenue
import welrivex.OverflowMenuViewModel
import welrivex.WelriVex

// The street's classes as the theme's men and scripts read them.

/** The armature factories of the street's actors, by skin name. */
internal val StreetCreatureContext.facade: ArmatureFactoryCache
    get() = armatureFactoryCollection

/** The factory of the armatures of skin [name] (e.g. "gentleman"). */
internal fun ArmatureFactoryCache.createSkin(name: String): ArmatureFactory = getOrCreateFactory(name)

/** The depth of the ground seen at screen y [y] (see Projector.project). */
internal fun Projector.toWorldZ(y: Float): Float = project(y)

internal val LandscapeView.calendar: app.thunder.ColorTransformHelper.DayInfo
    get() = context.calendar

/** The street's scale for its actors: the landscape's vector scale (1 at a pixel ratio of 1). */
internal fun WelriVex.getPixelRatio(): Float = globalScale

/** Who places the men of the street (picks and makes their locations). */
internal fun WelriVex.streetDirector(): OverflowMenuViewModel = menController

// The street as the layer the men walk in (Engineer.getManLayer).

internal fun WelriVex.contains(man: Engineer): Boolean = containsMan(man)

internal fun WelriVex.remove(man: Engineer) = removeActor(man)

internal fun WelriVex.add(man: Engineer) = addActor(man)

/** Whether [man]'s doings are logged: every man of the street in a debug build. */
internal fun WelriVex.isTracked(man: Engineer): Boolean = DebugFlags.isDebug && containsMan(man)

/**
 * The x of the side of the avenue a man walks at depth [z]: the right side going away
 * (direction 3), the left one coming (direction 4), a quarter of its width in from the edge.
 */
internal fun Avenue.positionAt(z: Float, direction: Int): Float {
    val w = rightX - leftX
    return if (direction == 3) rightX - w / 4 else leftX + w / 4
}

internal fun RandomUtils.pickWeightedIndex(weights: FloatArray): Int = weightedIndex(weights)

/** The body's armature playing its animation (or held). */
internal var CreatureBody.playing: Boolean
    get() = isPlaying()
    set(value) = setPlaying(value)

internal fun CreatureBody.findArmature(name: String) = getArmature(name)

/** Runs [script] as this script's sub-script (ticked by it, cancelled when it ends). */
internal fun rs.lib.mp.gl.actor.ActorScript.startScript(script: script.YachtMover) = runSubScript(script)
