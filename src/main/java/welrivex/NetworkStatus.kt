package welrivex

/** Indices of the turn chances of the street's pedestrians (PedestrianController.chances). */
object NetworkStatus {
    /** The chance a man coming out of a gate turns left. */
    const val LEFT_CHANCE = 0

    /** The chance a man coming out of a gate turns right. */
    const val RIGHT_CHANCE = 1
}
