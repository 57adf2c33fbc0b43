package core

/** Switches of the running program. */
object Flags {
    /** Background services (the ongoing notification) are not started. */
    @JvmField
    var servicesDisabled = false
}
