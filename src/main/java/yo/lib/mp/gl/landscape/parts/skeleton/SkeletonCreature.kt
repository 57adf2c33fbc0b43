package yo.lib.mp.gl.landscape.parts.skeleton

import app.actor.ActorBody
import app.actor.DeferredBodyActor
import landscape.LandscapeView3

/**
 * A creature of the landscape drawn by a skeleton body (e.g. a spine object) that loads in the
 * background; its scripts start once the body is ready ([runWhenLoaded]).
 */
open class SkeletonCreature(landscapeView: LandscapeView3, body: ActorBody) :
    DeferredBodyActor(landscapeView, body)
