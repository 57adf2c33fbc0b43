// Stand-in for the ad SDK's banner size (its adaptive size for the window width), which can't be
// had here: no ad SDK is present.
package ads

/**
 * A banner's size in dp.
 */
class ConfigurationChangeEvent(val width: Int, val height: Int)
