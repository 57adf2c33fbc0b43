package yo.lib.mp.model

/** The app's addresses in the store. */
object StoreUtil {
    /** The app's key at Microsoft AppCenter (test builds' crash reports and updates). */
    const val microsoftAppcenterAppSecret = "yo-app-appcenter"

    private const val PRODUCT_PAGE_URL = "https://play.google.com/store/apps/details?id=yo.app"

    /** Where the free app is downloaded: its store page. */
    @JvmStatic
    fun getShortDownloadFreeUrl(): String = PRODUCT_PAGE_URL

    /** The app's page in the store. */
    @JvmStatic
    fun getProductPageUrl(): String = PRODUCT_PAGE_URL

    /** Where the app is rated: its store page. */
    @JvmStatic
    fun getProductRatePageUrl(): String = PRODUCT_PAGE_URL
}
