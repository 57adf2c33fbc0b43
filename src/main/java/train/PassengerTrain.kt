package train

import landscape.LandscapeView3

/**
 * A train of buses with passengers: [load] (-1..1, 0 as drawn) is how bright the buses' walls
 * are lit by the people inside, and [speed] (0..1) how busy the line is: a bus seat takes a
 * passenger with the chance 0.9 x speed when the bus fills.
 */
class PassengerTrain(landscapeView: LandscapeView3, type: String = "passenger") : Train(landscapeView, type) {
    var load = 0f
    var speed = 0.5f

    /** The train runs: it is on its way and rolling. */
    fun isMoving(): Boolean = state == 0 && vx > 0f
}
