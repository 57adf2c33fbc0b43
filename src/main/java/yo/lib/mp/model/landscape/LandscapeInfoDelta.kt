package yo.lib.mp.model.landscape

/**
 * What changed in a [LandscapeInfo] when it tells its listeners: [all] for a change no finer flag names, [manifest]
 * when a new manifest was set, [transform] when a user transform was set or cleared.
 */
class LandscapeInfoDelta(val info: LandscapeInfo) {
    @JvmField
    var all = false
    @JvmField
    var manifest = false
    @JvmField
    var transform = false
}
