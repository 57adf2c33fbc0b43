package welrivex

import app.creature.CreatureActor
import app.gfx.Projector
import app.thunder.ColorTransformHelper
import core.Direction
import rs.lib.mp.time.Moment
import sampling.RandomUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// The classes the street's spawners use, as the spawners read them.

/** The creature's size factor (its pace and body size, see CreatureActor.setSizeFactor). */
internal var CreatureActor.sizeFactor: Float
    get() = getSizeFactor()
    set(value) = setSizeFactor(value)

internal var CreatureActor.startRotation: Float
    get() = getStartRotation()
    set(value) = setStartRotation(value)

/** The other facing (left for right). */
internal fun Direction.flip(d: Int): Int = opposite(d)

/** Adds an actor to the street (see addActor). */
internal fun WelriVex.addActor2(actor: LandscapeActor) = addActor(actor)

/** The landscape's clock: the moment it shows. */
internal val ColorTransformHelper.clock: Moment
    get() = moment

internal val Moment.localRealHour: Float
    get() = getLocalRealHour()

internal val Projector.focal: Float
    get() = focalLength

/** A random value between [from] and [to]. */
internal fun RandomUtils.sample(from: Float, to: Float): Float = between(from, to)
