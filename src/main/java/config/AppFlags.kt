package config

import core.DebugFlags

/** Switches of the app build. */
object AppFlags {
    @JvmField
    val debug = DebugFlags.DEBUG

    /** No weather is downloaded (screenshots, tests): the cache is all there is. */
    @JvmField
    var weatherDownloadDisabled = false
}
