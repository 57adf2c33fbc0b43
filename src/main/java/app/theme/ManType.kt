package app.theme

/** Kinds of men (Engineer.manType) beyond the spawn kinds of CreatureSpawner. */
object ManType {
    /** A man riding (a motorbike or a bike). */
    const val BIKER = 7
}
