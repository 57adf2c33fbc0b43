package runtime

/** Background work (weather updates, notifications checks) is turned off, e.g. in tests. */
object BackgroundWork {
    @JvmStatic
    var isDisabled = false
}
