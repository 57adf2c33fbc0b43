package app.thunder

/**
 * What changed in the landscape's context since the last update, handed to parts' onUpdate.
 * The change flags come with the files that read them.
 */
open class TimeDelta
