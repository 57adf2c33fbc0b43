package rs.lib.android.billing

/** The store billing of the Android app (Play, RuStore, ...): what the free edition buys with. */
interface IAndroidBillingService {
    fun start()
}
