/*
 * Holds a locally granted yearly discount as an id plus an expiration instant.
 * initWithDurationDays sets the expiry, and isActive compares it with the current GMT time. The
 * pair is read from and written to a "localDiscount" child object of the options JSON.
 */
package yo.lib.mp.model

import time.TimeUtils

import kotlinx.serialization.json.JsonElement

import core.Clock

import rs.lib.mp.json.JsonUtils

class LocalDiscount {
    /**
     * Reading valuePercent or writing JSON before this is assigned throws, since it is lateinit.
     */
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0L

    @JvmName("setYearDiscountIdOf")
    fun setYearDiscountId(value: String) {
        yearDiscountId = value
    }

    @JvmName("expirationGmtOf")
    fun getExpirationGmt(): Long = expirationGmt

    @JvmName("setExpirationGmtOf")
    fun setExpirationGmt(value: Long) {
        expirationGmt = value
    }

    fun initWithDurationDays(days: Long) {
        val timeZone = TimeUtils.getLocalTimeZone()
        // Example: days = 2 gives the start of today in local time plus 3 * 86400000 ms, which is
        // converted to GMT with the local time zone.
        val localTomorrowGmt = TimeUtils.getDayStart(TimeUtils.getLocalTime()) + (days + 1L) * 86400000L
        this.expirationGmt = TimeUtils.localToGmt(localTomorrowGmt, timeZone)
    }

    val valuePercent: Int
        get() {
            // Throws for any id that findDiscountPercent does not know; otherwise always 40.
            if (findDiscountPercent(yearDiscountId) == 0) throw IllegalStateException("Unexpected id=$yearDiscountId")
            return 40
        }

    fun isActive(): Boolean {
        if (TimeUtils.isNaN(this.expirationGmt)) return false
        return this.expirationGmt > TimeUtils.getGmt()
    }

    fun readJson(json: JsonElement) {
        // If the child is missing, both fields keep their values. If the child has no "id", this
        // throws.
        val localDiscountJson = JsonUtils.findChild(json, "localDiscount") ?: return
        this.yearDiscountId = JsonUtils.getString(localDiscountJson, "id") ?: throw IllegalStateException("Required value was null.")
        this.expirationGmt = TimeUtils.parseGmt(JsonUtils.getString(localDiscountJson, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Clock.getThreadController().assertThread()
        // A NaN expiration writes no child at all, so readJson later leaves the fields untouched.
        if (TimeUtils.isNaN(this.expirationGmt)) return
        val map = JsonUtils.createChildMap(parent, "localDiscount")
        JsonUtils.setString(map, "id", this.yearDiscountId)
        JsonUtils.setString(map, "expirationGmt", TimeUtils.formatGmt(this.expirationGmt))
    }

    companion object {
        fun findDiscountPercent(id: String?): Int {
            // Only one id is known; every other id, including null, maps to 0.
            return if ("yearly_40_off" == id) 40 else 0
        }
        fun isDiscountKnown(id: String?): Boolean {
            return Companion.findDiscountPercent(id) != 0
        }
    }
}
