// Stand-in for the store billing SDK's service, which can't be had here. It answers unpaid:
// nothing is purchased unless a test itself calls setPurchasedForTest.
package billing

/**
 * The store's billing service: which products the user has paid for.
 */
open class BillingService {
    private val purchased = HashSet<String>()

    /** False unless a test marked [productId] as purchased. */
    open fun isPurchased(productId: String): Boolean = purchased.contains(productId)

    /** For tests only: marks [productId] as purchased (or not). */
    fun setPurchasedForTest(productId: String, value: Boolean) {
        if (value) purchased.add(productId) else purchased.remove(productId)
    }
}
