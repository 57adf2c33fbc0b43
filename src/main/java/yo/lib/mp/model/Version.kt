package yo.lib.mp.model

/** The build: a release, or a development build with debug tools. */
object Version {
    @JvmField
    var RELEASE = false
}
