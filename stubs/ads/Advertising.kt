// Stand-in for the ad SDK's advertising entry point, which can't be had here: there is no ad
// network, so the program never gets an instance (YoAdvertisingAccess answers null).
package ads

/**
 * The ad SDK's entry point; only named as a type by the program.
 */
interface Advertising
