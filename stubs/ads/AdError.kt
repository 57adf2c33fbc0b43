// Stand-in for the ad SDK's load error, which can't be had here.
package ads

/**
 * Why an ad did not load: the network's error code.
 */
class AdError {
    var errorCode = 0
}
