package yo.lib.mp.model

import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.appdata.AppdataRepository

import yo.lib.mp.model.location.LocationManager
import rs.lib.mp.task.Task
import yo.lib.mp.model.options.Options

/**
 * The model's hub.
 */
object YoModel {
    /** The object itself, as Java-style callers name it. */
    val INSTANCE: YoModel
        get() = this

    /** A store edition that must not link to another store (no "vote" link). */
    @JvmStatic
    var toAvoidStoreLinking = false

    /**
     * The languages that the program has strings for.
     */
    @JvmField
    val SUPPORTED_LANGUAGES = listOf("en")

    /** The program's own server domain, used when no other is set. */
    const val DEFAULT_ROOT_DOMAIN = "server-main.example"

    /**
     * The domain of the weather, landscape and tile servers ("landscape.<root>" and so on). The
     * system property yo.rootDomain sets it for runs and tests on this machine.
     */
    @JvmStatic
    @get:JvmName("rootDomain")
    var rootDomain: String = System.getProperty("yo.rootDomain") ?: DEFAULT_ROOT_DOMAIN

    @JvmStatic
    fun getRootDomain(): String = rootDomain

    @JvmStatic
    var edition: Edition = Edition.FREE

    @JvmStatic
    var store: Store = Store.PLAY_STORE

    @JvmStatic
    val settings = YoSettings()

    /** The options tree; the host sets its own (kept in the app's files) at start. */
    @JvmField
    var options: Options = Options()

    /** Where landscape files are written: app files, or the folder the user picked. */
    @JvmStatic
    lateinit var landscapeDiskRepository: yo.lib.mp.model.landscape.LandscapeDiskRepository

    /** The store's billing service (an IAndroidBillingService on Android); none in the unlimited edition. */
    @JvmStatic
    var billingService: Any? = null

    @JvmStatic
    fun isFree(): Boolean = edition == Edition.FREE

    @JvmStatic
    fun getOptions(): Options = options

    private val radarModel by lazy { yo.lib.mp.model.radar.YoRadar() }

    @JvmStatic
    fun getRadar(): yo.lib.mp.model.radar.YoRadar = radarModel

    @JvmStatic
    @JvmName("licenseManagerOf")
    fun getLicenseManager(): LicenseManager = licenseManager

    @JvmStatic
    @JvmName("billingControllerOf")
    fun getBillingController(): BillingController? = billingController

    @JvmStatic
    @JvmName("isSberDeviceNow")
    fun isSberDevice(): Boolean = isSberDevice

    val isFree: Boolean
        @JvmName("isFreeEdition") get() = isFree()

    /** Photo landscapes can be made from the user's photos (not on TVs). */
    @JvmStatic
    fun isAuthorLandscapesSupported(): Boolean = !device.DeviceProfile.isTv

    /** The store updates the app in place (Play in-app updates). */
    @JvmStatic
    fun isAppUpdateAvailable(): Boolean = store == Store.PLAY_STORE

    /** The ongoing notification and other notifications are offered (not on TVs). */
    @JvmStatic
    val areNotificationsAvailable: Boolean
        get() = !device.DeviceProfile.isTv

    /** Handles each finished weather load: the server's time, the location digests, the first home's providers. */
    @JvmStatic
    val weatherResponseMonitor = WeatherResponseMonitor()

    /** Starts the model's services once the host has loaded: landscapes and locations apply their state. */
    @JvmStatic
    fun start() {
        weatherResponseMonitor.start()
        locationManager.apply()
        options.apply()
    }

    @JvmStatic
    val licenseManager: LicenseManager by lazy { LicenseManager() }

    /**
     * The egg hunt through the landscapes: 15 eggs (the badge counts 14 missing after the first
     * find), 8 to 10 on the town's bunny car (FordBunnySymbol), 11 and 12 on americana's
     * decorations (PelsaLixDecor), the others in the village.
     */
    @JvmStatic
    val pelsaLix: PelsaLixModel by lazy {
        PelsaLixModel(List(15) { if (it in 8..10) "com.yowindow.town" else if (it in 11..12) "com.yowindow.americana" else "com.yowindow.village" })
    }

    @JvmStatic
    val locationManager: LocationManager by lazy { LocationManager() }

    /** The landscapes picked for the locations, and the default one. */
    @JvmStatic
    val landscapeManager: LandscapeManager by lazy { LandscapeManager() }

    @JvmField
    var remoteConfig: YoRemoteConfig = YoRemoteConfig()

    @JvmStatic
    fun getRemoteConfig(): YoRemoteConfig = remoteConfig

    /** Screens other than the main one run full screen (immersive) too, as on TVs. */
    @JvmStatic
    fun getToForceFullScreenActivities(): Boolean = device.DeviceProfile.isTv

    /** The store's billing; null until the host sets it up (or where the edition has none). */
    @JvmStatic
    var billingController: BillingController? = null

    @JvmStatic
    fun requireBillingController(): BillingController =
        billingController ?: throw IllegalStateException("billingController missing")

    /** The billing model the licence reads; set up by the host before it is asked. */
    @JvmStatic
    val billingModel: IBillingModel
        get() = checkNotNull(licenseManager.billingModel) { "billingModel missing" }

    /** The record of the app data files in use (season sprite trees, water, ...). */
    @JvmStatic
    val appdataRepo: AppdataRepository by lazy { AppdataRepository() }

    val showcaseRepo: yo.lib.mp.model.landscape.showcase.ShowcaseRepository by lazy { yo.lib.mp.model.landscape.showcase.ShowcaseRepository() }

    /** The ad side of the model: ad units, ad feeds and the consent controller. */
    @JvmStatic
    val ad: YoAdvertising by lazy { YoAdvertising() }

    /**
     * Ads can be shown: the free edition, with an ad SDK present (there is none in this build).
     */
    @JvmStatic
    /** The same as isAdsAvailable(), read as a property. */
    val isAdsAvailable: Boolean
        @JvmName("isAdsAvailableValue") get() = isAdsAvailable()

    fun isAdsAvailable(): Boolean = edition == Edition.FREE && YoAdvertisingAccess.getAdvertising() != null

    /** Sales are offered only where there is billing to buy with. */
    @JvmStatic
    val isSaleAvailable: Boolean
        get() = billingController != null

    @JvmStatic
    fun isRustore(): Boolean = store == Store.RUSTORE

    /** The alarm clock is offered where there is a phone or tablet to wake the user, not on TVs. */
    @JvmStatic
    fun isAlarmClockSupported(): Boolean = !device.DeviceProfile.isTv

    /** The app runs on a Sber device (SberBox, SberPortal), where outside links are not offered. */
    val isSberDevice: Boolean
        get() = android.os.Build.MANUFACTURER.equals("SberDevices", ignoreCase = true)

    /** The build is for a Russian store (RuStore, AppBazar). */
    @JvmStatic
    val isRussianStore: Boolean
        get() = store == Store.RUSTORE || store == Store.APPBAZAR

    /** An email app is there to send a report with. */
    @JvmStatic
    fun isEmailAvailable(): Boolean {
        val context = core.ContextHolder.getContext()
        val intent = android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
        return intent.resolveActivity(context.packageManager) != null
    }

    /** Daydream (the screen saver) can be set on a TV. */
    @JvmStatic
    fun isDaydreamAvailable(): Boolean = device.DeviceProfile.isTv

    /** Landscapes beyond the free ones are locked in the free edition. */
    @JvmStatic
    fun isLandscapeLockingEnabled(): Boolean = edition == Edition.FREE

    /** A task a screen waits on before it reads the model; the model here is ready at once. */
    @JvmStatic
    fun buildAsyncAccess(): Task = Task().apply { name = "YoModel.asyncAccess" }
}
