package sky

import landscape.LandscapePart
import sky.balloon.BalloonSpawner
import util.FloatRange

/**
 * Hot-air balloons drifting over the landscape, [heightRange] over the horizon (px at scale 1) and
 * [distanceRange] deep, behind everything else.
 */
class BalloonLayer : LandscapePart() {
    var heightRange = FloatRange(400f, 900f)
    var distanceRange = FloatRange(600f, 1200f)

    override fun onInit() {
        val spawner = BalloonSpawner("skyBalloons", "#first")
        spawner.worldZRange = distanceRange
        spawner.heightRange = heightRange
        addChild2(spawner)
    }
}
