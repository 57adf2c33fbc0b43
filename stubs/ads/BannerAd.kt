// Stand-in for the ad SDK's banner view, which can't be had here: there is no ad network, so no
// banner ever loads into it.
package ads

/**
 * The ad SDK's banner view; the program only names it as a type.
 */
interface BannerAd
