package o9

/** Intent extra keys and values shared by the settings screens. */
object ExtraKeys {
    /** Which list BlockedCommentersActivity shows: [bannedMode], else the blocked one. */
    const val mode = "mode"
    const val bannedMode = "banned"
}
