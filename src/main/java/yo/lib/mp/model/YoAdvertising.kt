/*
 * Keeps the ad unit ids for each network and turns an AdMob unit id into the id that a chosen
 * network, or test mode, should use. resolveUnitId first swaps in a test id when IS_TESTING is on,
 * then translates the result through networkToUnitMap. It also holds the interstitial,
 * rewarded-video and native-splash owners, which must be assigned before any getter reads them.
 * getToUseMyTargetNetwork decides network choice from store, license and remote-config state read
 * from YoModel.
 */
package yo.lib.mp.model

import gdpr.GdprController
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner

class YoAdvertising {
    companion object {
        const val ADMOB_PUBLISHER_ID = "pub-0000000000000000"
        const val ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000001"
        const val ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002"
        const val ADMOB_APP_OPEN_ID = "ca-app-pub-0000000000000000/0000000003"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000004"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "ca-app-pub-0000000000000000/0000000005"
        const val ADMOB_BANNER_RADAR_ID = "ca-app-pub-0000000000000000/0000000006"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "ca-app-pub-0000000000000000/0000000007"
        const val ADMOB_EXIT_NATIVE_ID = "ca-app-pub-0000000000000000/0000000008"

        const val MY_TARGET_BANNER_SLOT_ID = 380512
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112
        const val MY_TARGET_REWARDED_SLOT_ID = 389934
        const val MY_TARGET_NATIVE_SLOT_ID = 389931
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 492817

        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"

        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        const val HUAWEI_BANNER_ID = "huawei-banner-placeholder"
        const val HUAWEI_INTERSTITIAL_ID = "huawei-interstitial-placeholder"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "huawei-rewarded-placeholder"
        const val HUAWEI_EXIT_NATIVE_ID = "huawei-exit-native-placeholder"
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"

        const val MY_TARGET_BANNER_SLOT_ID_1 = 380512
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 389931
        const val MY_TARGET_BANNER_SLOT_ID_2 = 491112
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 492817

        /**
         * Several production ids share one test id; for example, both banner ids map to
         * ADMOB_TEST_BANNER_ID.
         */
        val admobUnitIdToTestIdMap = mapOf(
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,
            ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID,
        )

        /**
         * Outer keys are the network ids "huawei" and "myTarget". Inner maps take both production
         * and test AdMob ids as keys, so a lookup still works after the test swap. myTarget slot
         * numbers are stored as strings so that both inner maps share the String type. Ids with no
         * entry, such as ADMOB_APP_OPEN_ID in either inner map, make resolveUnitId throw.
         */
        val networkToUnitMap = mapOf(
            "huawei" to mapOf<String, String>(
                ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,

                ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID,
            ),
            "myTarget" to mapOf<String, String>(
                ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID.toString(),
                ADMOB_BANNER_RADAR_ID to MY_TARGET_RADAR_BANNER_SLOT_ID.toString(),
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID.toString(),
                ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString(),

                ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString(),
            ),
        )

        @JvmField
        val IS_TESTING = false
    }

    /**
     * Example with IS_TESTING false: ("myTarget", ADMOB_BANNER_RADAR_ID) gives
     * MY_TARGET_RADAR_BANNER_SLOT_ID as a string. A network id that is not a key, such as "admob",
     * returns the input unchanged. With IS_TESTING true, ("huawei", ADMOB_BANNER_ID) goes to
     * ADMOB_TEST_BANNER_ID and then to HUAWEI_TEST_BANNER_ID.
     */
    fun resolveUnitId(networkId: String, admobBannerId: String): String {
        val networkUnitMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            // Throws IllegalStateException if the id has no test counterpart.
            val testAdUnitId: String = checkNotNull(admobUnitIdToTestIdMap.get(key = admobBannerId))
            if (networkUnitMap == null) return testAdUnitId
            // No network unit for the test id: fall back to the regular lookup below
            networkUnitMap[testAdUnitId]?.let { return it }
        }
        if (networkUnitMap == null) return admobBannerId
        // Throws IllegalStateException when the network is known but has no entry for this id.
        return checkNotNull(networkUnitMap[admobBannerId])
    }

    /**
     * Interstitial ad feed.
     */
    @get:JvmName("interstitialOwnerValue")
    lateinit var interstitialOwner: InterstitialOwner

    /**
     * The property getter is renamed through JvmName so that this explicit getter does not clash
     * with it on the JVM. Reading before assignment throws UninitializedPropertyAccessException.
     */
    fun getInterstitialOwner(): InterstitialOwner = interstitialOwner

    /**
     * Rewarded video ad feed.
     */
    @get:JvmName("rewardedVideoOwnerValue")
    lateinit var rewardedVideoOwner: RewardedVideoOwner

    /**
     * Same JvmName pattern as getInterstitialOwner, and the same exception applies if the field is
     * read before assignment.
     */
    fun getRewardedVideoOwner(): RewardedVideoOwner = rewardedVideoOwner

    /**
     * Native Splash ad feed.
     */
    lateinit var nativeSplashOwner: NativeSplashAdOwner

    /**
     * Using for confirmation in Europe
     */
    @get:JvmName("gdprControllerOrNull")
    var gdprController: GdprController?
        get() = null
        set(value) {
        }

    fun getGdprController(): GdprController? = gdprController


    /**
     * The JvmName avoids a JVM signature clash with getToUseMyTargetNetwork. The value is
     * recomputed on every read.
     */
    @get:JvmName("toUseMyTargetNetworkValue")
    val toUseMyTargetNetwork: Boolean
        get() = getToUseMyTargetNetwork()

    /**
     * A Russian store alone is enough. Otherwise the store must not be Huawei, the license manager
     * must report a Russian non-emigrant user, and remote config "ru_ads" must be true. Because &&
     * short-circuits, remote config is read only when the first two checks pass.
     */
    fun getToUseMyTargetNetwork(): Boolean {
        return YoModel.isRussianStore || (YoModel.store != Store.HUAWEI && YoModel.licenseManager.isRussianNotEmigrantUser && YoModel.remoteConfig.getBoolean("ru_ads"))
    }

    fun requestGdprController(): GdprController {
        // TODO Implement GDPR !!!
        return checkNotNull<GdprController>(null)
    }


}
