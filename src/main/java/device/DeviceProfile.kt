package device

import android.content.res.Configuration
import android.content.res.Resources
import android.view.ViewConfiguration
import core.ContextHolder

/**
 * What the program needs to know of the device: its kind (phone, tablet, desktop) and its screen,
 * read from the Android resources.
 */
object DeviceProfile {
    /** The profile itself, for callers that reach it as an instance. */
    @JvmStatic
    val instance: DeviceProfile
        get() = this

    /** The profile itself, as Java callers name it (DeviceProfile.Companion). */
    @JvmField
    val Companion = this

    /** Widgets are redrawn when the screen comes on (their weather may have aged while it was off). */
    @JvmField
    val needsScreenOnReceiver = true

    /** Widgets give the launcher a landscape and a portrait layout (Android 12+) rather than a size map. */
    @JvmField
    var useOrientationLayouts = true

    /** The host platform's name. */
    fun getPlatform(): String = "Android"

    /** The Android API level the app runs on. */
    fun getSdkVersion(): Int = android.os.Build.VERSION.SDK_INT

    /** Facts of the device that debug tools check. */
    class DeviceInfo {
        /** The memory monitor reads android.os.Debug, which every Android device has. */
        fun isNanoMonitorSupported(): Boolean = true
    }

    @JvmField
    val deviceInfo = DeviceInfo()

    private val resources: Resources
        get() = ContextHolder.getContext().resources

    /** Screens of 600dp and more on the shorter side are tablets. */
    @JvmStatic
    val isTablet: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600 && !isDesktop

    /** The same as [isTablet], for callers that ask it as a function. */
    @JvmStatic
    @JvmName("isTabletDevice")
    fun isTablet(): Boolean = isTablet

    /** A phone (a handheld smaller than a tablet), as against tablets and desktops. */
    @JvmStatic
    fun isMobile(): Boolean = isPhone && !isTelevision

    @JvmStatic
    val isDesktop: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK

    @JvmStatic
    val isPhone: Boolean
        get() = !isTablet && !isDesktop

    private val isTelevision: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    @JvmStatic
    val isTv: Boolean
        get() = isTelevision

    @JvmStatic
    @JvmName("isPhoneDevice")
    fun isPhone(): Boolean = isPhone

    /** Whether the profile is read for the live wallpaper's process rather than the app's screens. */
    @JvmStatic
    var isWallpaper = false
        private set

    @JvmStatic
    fun init(isWallpaper: Boolean) {
        this.isWallpaper = isWallpaper
    }

    /** A Xiaomi device (MIUI), whose notifications take a customized icon. */
    @JvmField
    val isMiui: Boolean = android.os.Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    /** The device can run the app's background services (Android 5 and later). */
    @JvmStatic
    val isSupported: Boolean
        get() = android.os.Build.VERSION.SDK_INT >= 21

    /** Ads are not shown on this kind of device: TVs. */
    @JvmStatic
    fun isAdsRestricted(): Boolean = isTelevision

    /** The sky is painted out by touch: a TV has none, so its landscape wizard goes without it. */
    fun skipSkyCutout(): Boolean = isTelevision

    /** Going back in the wizard passes over the sky cut-out page where it can't be used. */
    fun skipSkyCutoutOnBack(): Boolean = isTelevision

    /** The app may hide the system bars (not on TVs and desktops, which have none to hide). */
    @JvmStatic
    fun isFullscreenSupported(): Boolean = !isDesktop && !isTelevision

    /** TVs have no apps to share to. */
    @JvmStatic
    fun isShareDisabled(): Boolean = isTelevision

    /** A square screenshot (for social feeds) is offered on phones, whose portrait stage is taller than wide. */
    @JvmStatic
    fun canShareSquare(): Boolean = isPhone && !isTelevision

    /** How far (px) what a finger drags is shown off the finger, so the finger does not cover it: 48dp. */
    @JvmStatic
    fun getTouchOffset(): Float = 48f * getDensity()

    /** Screens of 720dp and more on the shorter side (large tablets, TVs, desktops). */
    @JvmStatic
    val isLargeScreen: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 720

    /** Headers and bars centre their content: on tablets. */
    @JvmStatic
    fun isCenteredLayout(): Boolean = isTablet

    /** The profile of this device (this object), for callers that ask for it. */
    val profile: DeviceProfile
        get() = this

    /** The running device, asked by function (current.isTablet()). */
    val current = Current()

    class Current {
        fun isTablet(): Boolean = isTablet

        /** Whether the device is worked by touch (TVs are worked by a remote). */
        val isTouch: Boolean
            get() = ContextHolder.getContext().packageManager.hasSystemFeature("android.hardware.touchscreen") && !isTelevision
    }

    /** The screen's dots per inch (its density class, e.g. 160, 320, 480). */
    @JvmStatic
    val dpi: Int
        get() = resources.displayMetrics.densityDpi

    /** The graphics level the textures are picked by: the screen's density dpi (240 and up: hdpi). */
    @JvmStatic
    val graphicsQuality: Int
        get() = dpi

    /** The screen height in pixels. */
    @JvmStatic
    val height: Int
        get() = resources.displayMetrics.heightPixels

    /**
     * The program's version name from its package info; empty when the package declares none.
     */
    @JvmStatic
    fun getVersionName(): String {
        val context = ContextHolder.getContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * Pixels per density-independent pixel; 1 until a context is known.
     */
    @JvmStatic
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density.takeIf { it > 0f } ?: 1f

    @JvmStatic
    fun density(): Float = getDensity()

    /** The display's size in pixels. */
    @JvmStatic
    fun getDisplayWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getDisplayHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /** Pixels per density-independent pixel, as a property. */
    val density: Float
        @JvmName("densityValue") get() = getDensity()

    /**
     * The distance in pixels a touch may wander before it counts as a scroll.
     */
    @JvmStatic
    fun getTouchSlop(): Float {
        val context = try {
            ContextHolder.getContext()
        } catch (e: IllegalStateException) {
            null
        }
        if (context != null) return ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        return 8f * getDensity()
    }

    /**
     * The distance in pixels after which a pressed pointer is dragging.
     */
    @JvmStatic
    fun dragThreshold(): Float = getTouchSlop()

    /** The width in pixels of a swipe that moves the landscape's time by its full step (5 h): the screen's width. */
    @JvmStatic
    fun swipeScale(): Float = resources.displayMetrics.widthPixels.coerceAtLeast(1).toFloat()

    /** The device's gesture timings. */
    @JvmField
    val timings = Timings()

    class Timings {
        /** How long after a press a new press still counts as a quick repeated tap, ms. */
        fun detouchDelayMs(): Int = ViewConfiguration.getDoubleTapTimeout()
    }

    /**
     * Whether GL work first checks that an EGL context is current.
     */
    @JvmStatic
    fun isGlContextCheckEnabled(): Boolean = true
    /**
     * Set by a host whose home location always shows the landscape picked for the geo location's
     * place, even over one the home sets itself.
     */
    @JvmStatic
    var geoLandscapeForced = false

    @JvmStatic
    fun isGeoLandscapeForced(): Boolean = geoLandscapeForced

    /** The program's version, as its version name. */
    @JvmStatic
    fun getVersion(): String = getVersionName()

    /** Opens [url] in the device's browser (or the app that handles it). */
    @JvmStatic
    fun openUrl(url: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextHolder.getContext().startActivity(intent)
    }

    /** The memory of the program's heaps (Java and native), in KB, for debug logs. */
    @JvmStatic
    fun describeMemory(): String {
        val rt = Runtime.getRuntime()
        return "memory: used=${(rt.totalMemory() - rt.freeMemory()) / 1024}K, total=${rt.totalMemory() / 1024}K" +
            ", max=${rt.maxMemory() / 1024}K, native=${android.os.Debug.getNativeHeapAllocatedSize() / 1024}K"
    }
}
