/*
 * Tracks the user's license state and announces changes through onChange. It holds the unlimited
 * flag, trial start, user origin and discount state. start() computes the user origin, listens for
 * billing subscription changes, then computes the unlimited flag. updateUnlimited dispatches
 * onChange only when the flag actually flips. Sale mode is built from the local or remote discount
 * percent, billing state and store checks. Many values exist both as a property and as a function,
 * with JvmName keeping their JVM names apart.
 */
package yo.lib.mp.model

import time.TimeUtils

import kotlinx.serialization.json.JsonElement

import core.Clock

import config.AppConfig

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

import rs.lib.mp.json.JsonUtils

import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    @JvmField
    var billingModel: IBillingModel? = null

    var isUnlimited = false
    var isRussianNotEmigrantUser = false

    /**
     * Set to -1 by discardTrial, to now by resetTrialStart, and from JSON by readJson.
     */
    var trialStartGmt: Long = 0L

    @JvmField
    var onChange = Signal<Any?>()
    val localDiscount = LocalDiscount()

    @JvmName("localDiscountOf")
    fun getLocalDiscount(): LocalDiscount = localDiscount

    @get:JvmName("limitedDaysCountValue")
    val limitedDaysCount: Int
        get() = -1

    fun getLimitedDaysCount(): Int = limitedDaysCount

    /**
     * Without geo location and without a fixed home the user is not counted as Russian.
     * Otherwise the home location and the locale language decide.
     */
    private fun computeIsRussianNotEmigrantUser(): Boolean {
        val model = YoModel
        val isGeoLocationEnabled = model.locationManager.isGeoLocationEnabled()
        // Returns early, before any location lookup, when neither geo location nor a fixed home
        // exists.
        if (!isGeoLocationEnabled && !YoModel.locationManager.isFixedHomeDefined()) return false
        val locationId = YoModel.locationManager.resolveHomeId()
        val location = LocationInfoCollection.get(locationId)
        val localeLanguage = AppConfig.getLanguage(AppConfig.getLocale())
        // Example: language "ru" with a non-emigrant home gives true; a home in Russia gives true
        // with any language; language "en" outside Russia gives false.
        return (localeLanguage == "ru" && (!location.isEmigrant() || location.isRussia())) || location.isRussia()
    }

    val canUnlockForPeople: Boolean
        get() = isRussianNotEmigrantUser && YoModel.remoteConfig.getCanUnlockForRu() && YoModel.store != Store.HUAWEI && !YoModel.isRustore() && YoModel.store != Store.APPBAZAR

    @get:JvmName("discountPercentValue")
    val discountPercent: Int
        get() {
            val licenseManager = YoModel.licenseManager
            // An active local discount takes precedence over the remote config percent.
            if (licenseManager.localDiscount.isActive()) return licenseManager.localDiscount.valuePercent
            return YoModel.remoteConfig.discountPercent
        }

    fun getDiscountPercent(): Int = discountPercent

    fun getDiscountSaleFeatureId(): String? = discountSaleFeatureId

    @get:JvmName("discountSaleFeatureIdValue")
    val discountSaleFeatureId: String?
        get() {
            // Null outside sale mode. The id carries the local year and month, so it changes each
            // month.
            if (!this.isSaleMode()) return null
            val gmtNow = TimeUtils.getLocalTime()
            return "discountSale_" + TimeUtils.getYear(gmtNow) + "/" + TimeUtils.getMonth(gmtNow)
        }

    val yearDiscountId: String?
        get() {
            // Same precedence as discountPercent: local discount first, remote "sale_year_sku"
            // otherwise.
            if (localDiscount.isActive()) return localDiscount.yearDiscountId
            return YoModel.remoteConfig.getString("sale_year_sku")
        }

    fun allNativeLandscapesAllowed(): Boolean {
        val homeLocation = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        // Evaluated with the home location's local time in its own time zone.
        return homeLocation.isNotableDate(TimeUtils.getLocalTimeAt(homeLocation.timeZone), 4)
    }

    fun change() {
        this.onChange.dispatch(null)
    }

    fun discardTrial() {
        this.trialStartGmt = -1L
    }

    fun readJson(json: JsonElement) {
        localDiscount.readJson(json)
        // Both values come from the same JSON element; the local discount reads its own child.
        trialStartGmt = TimeUtils.parseGmt(JsonUtils.getString(json, "trialStartGmt"))
    }

    fun resetTrialStart() {
        trialStartGmt = TimeUtils.getGmt()
        change()
    }

    fun start() {
        this.updateUserOrigin()
        // Without a billing model no listener is added, but updateUnlimited below still runs.
        billingModel?.let {
            it.onSubscriptionChange?.addOnce(object : EventListener<Event?> {
                override fun onEvent(e: Event?) {
                    this@LicenseManager.updateUnlimited()
                }
            })
        }
        this.updateUnlimited()
    }

    fun updateUnlimited() {
        val edition = YoModel.edition
        // The UNLIMITED edition never consults the billing model.
        var isUnlimited = edition == Edition.UNLIMITED
        if (!isUnlimited) {
            val billingModel = this.billingModel ?: throw IllegalStateException("Required value was null.")
            // Either an unlimited subscription or the unlock for people makes the user unlimited.
            isUnlimited = billingModel.isUnlimitedSubscribed || billingModel.isUnlockedForPeople
        }
        // No change means no onChange dispatch.
        if (this.isUnlimited == isUnlimited) {
            return
        }
        this.isUnlimited = isUnlimited
        this.change()
    }

    fun updateUserOrigin() {
        this.isRussianNotEmigrantUser = computeIsRussianNotEmigrantUser()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // The trial start is written under the same keys that readJson reads.
        Clock.getThreadController().assertThread()
        localDiscount.writeJson(map)
        JsonUtils.setString(map, "trialStartGmt", TimeUtils.formatGmt(trialStartGmt))
    }

    fun isNoAdsPurchased(): Boolean {
        return this.isUnlimited
    }

    /** The same as isFree(), read as a property. */
    val isFree: Boolean
        @JvmName("isFreeValue") get() = isFree()

    fun isFree(): Boolean {
        return !this.isUnlimited
    }

    val isSaleMode: Boolean
        @JvmName("isSaleModeValue") get() = isSaleMode()

    fun isSaleMode(): Boolean {
        // All four conditions must hold; an active discount alone is not enough.
        return this.discountPercent > 0 && YoModel.requireBillingController().isDiscountStillGranted && !this.canUnlockForPeople && YoModel.isSaleAvailable
    }

    @get:JvmName("subscriptionPowered")
    val isSubscriptionPowered: Boolean
        get() = isSubscriptionPowered()

    fun isSubscriptionPowered(): Boolean {
        // Only the FREE edition counts, and only on the listed stores.
        return YoModel.edition == Edition.FREE && (YoModel.store == Store.PLAY_STORE || YoModel.store == Store.BETA || YoModel.store == Store.HUAWEI
            || YoModel.isRustore() || YoModel.store == Store.APPBAZAR)
    }

    private fun findTrialAgeDays(): Long {
        // A NaN start gives -1, which isTrial reads as no trial.
        if (TimeUtils.isNaN(trialStartGmt)) return -1L
        return TimeUtils.daysBetween(TimeUtils.getGmt(), trialStartGmt)
    }

    /** The same as isTrial(), read as a property. */
    val isTrial: Boolean
        @JvmName("isTrialValue") get() = isTrial()

    fun isTrial(): Boolean {
        val trialAgeDays = findTrialAgeDays()
        if (trialAgeDays < 0) return false
        // Example: an age of 7 days gives 7 - 7 = 0 and is still a trial; an age of 8 days is not.
        return TRIAL_DAYS - trialAgeDays >= 0L
    }

    companion object {
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT: Int = 3
        const val TRIAL_DAYS: Int = 7
    }
}
