// Stands in for the consent (GDPR) SDK's controller, which can't be had here; the program never
// gets one (YoAdvertising.gdprController is null).
package gdpr

/**
 * Asks users in Europe for their consent to personalised ads.
 */
interface GdprController {
    /** Whether the user's consent allows personalised ads. */
    fun canRequestPersonalizedAds(): Boolean
}
