/*
 * Robolectric tests for LicenseManager and LocalDiscount: the trial window measured from a stored
 * start, the dated local discount and its JSON form, and the unlimited state. A trial start
 * written in JSON builds each manager for a chosen past moment. The free edition asks a
 * BillingController for the unlimited state, and the unlimited edition needs none. tearDown resets
 * the billing controller and edition on YoModel, because tests set both globally.
 */
package yo.lib.mp.model

import billing.BillingService
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtils
import time.TimeUtils

/** The seven-day trial, the dated local discount and the paid state that only billing gives. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * Milliseconds in one day, the unit for the trial and discount offsets.
     */
    private val day = TimeUtils.DAY_MS

    @After
    fun tearDown() {
        YoModel.billingController = null
        YoModel.edition = Edition.FREE
    }

    /**
     * Builds a manager whose trial started at the given GMT time by reading it back from JSON, the
     * same path stored settings take.
     */
    private fun managerWithTrialStart(gmt: Long): LicenseManager {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "trialStartGmt", TimeUtils.formatGmt(gmt))
        val m = LicenseManager()
        m.readJson(JsonObject(map))
        return m
    }

    @Test
    fun trialLastsSevenDaysAndCanBeDiscarded() {
        val m = LicenseManager()
        assertFalse("no trial before it starts", m.isTrial())
        m.resetTrialStart()
        assertTrue(m.isTrial())

        val now = TimeUtils.getGmt()
        // Started seven days and one minute short of now, the trial is still running.
        assertTrue(managerWithTrialStart(now - 7 * day + 60000).isTrial())
        assertTrue("the bound is inclusive", managerWithTrialStart(now - 8 * day + 60000).isTrial())
        // Once eight days and a minute have passed, the trial is over.
        assertFalse(managerWithTrialStart(now - 8 * day - 60000).isTrial())
        assertFalse(managerWithTrialStart(now - 30 * day).isTrial())

        // Discarding ends the trial even though it started just now.
        m.discardTrial()
        assertFalse(m.isTrial())
    }

    @Test
    fun trialStartSurvivesJson() {
        val m = LicenseManager()
        m.resetTrialStart()
        val map = LinkedHashMap<String, JsonElement>()
        m.writeJson(map)
        val back = LicenseManager()
        back.readJson(JsonObject(map))
        assertEquals(m.trialStartGmt, back.trialStartGmt)
        assertTrue(back.isTrial())
    }

    @Test
    fun localDiscountExpiresAtItsDate() {
        val d = LocalDiscount()
        assertFalse(d.isActive())
        val empty = LinkedHashMap<String, JsonElement>()
        d.writeJson(empty)
        // An inactive discount adds nothing to the map.
        assertTrue("an unset discount is not stored", empty.isEmpty())

        d.yearDiscountId = "yearly_40_off"
        // The id is set first; the duration then fixes the expiration, and the id gives the
        // percent.
        d.initWithDurationDays(2)
        assertTrue(d.isActive())
        // With two days, the expiration falls after now plus one day and no later than now plus
        // three days.
        assertTrue(d.expirationGmt > TimeUtils.getGmt() + 2 * day - day)
        assertTrue(d.expirationGmt <= TimeUtils.getGmt() + 3 * day)
        assertEquals(40, d.valuePercent)

        val map = LinkedHashMap<String, JsonElement>()
        d.writeJson(map)
        val back = LocalDiscount()
        back.readJson(JsonObject(map))
        assertEquals(d.expirationGmt, back.expirationGmt)
        assertTrue(back.isActive())

        val expired = LinkedHashMap<String, JsonElement>()
        // The discount is read from a "localDiscount" child holding its id and its expiration
        // time.
        val child = JsonUtils.createChildMap(expired, "localDiscount")
        JsonUtils.putString(child, "id", "yearly_40_off")
        // An expiration one minute in the past reads back as inactive.
        JsonUtils.putString(child, "expirationGmt", TimeUtils.formatGmt(TimeUtils.getGmt() - 60000))
        back.readJson(JsonObject(expired))
        assertFalse(back.isActive())

        // An unknown id gives 0 percent, and a null id is never known.
        assertEquals(0, LocalDiscount.findDiscountPercent("other"))
        assertFalse(LocalDiscount.isDiscountKnown(null))
    }

    @Test
    fun discountPercentComesFromActiveLocalDiscountElseRemoteConfig() {
        // This is the shared manager on YoModel, so the finally block clears the discount for
        // later tests.
        val m = YoModel.licenseManager
        assertEquals(0, m.discountPercent)
        m.localDiscount.yearDiscountId = "yearly_40_off"
        // A zero-day duration still makes the discount active right away.
        m.localDiscount.initWithDurationDays(0)
        try {
            assertEquals(40, m.discountPercent)
            assertEquals("yearly_40_off", m.yearDiscountId)
        } finally {
            // NaN marks the discount as unset, which brings the percent back to 0.
            m.localDiscount.expirationGmt = TimeUtils.NaN
        }
        assertEquals(0, m.discountPercent)
        assertNull(m.yearDiscountId)
    }

    @Test
    fun freeEditionIsUnlimitedOnlyWhenBillingSaysPaid() {
        YoModel.edition = Edition.FREE
        val m = LicenseManager()
        try {
            // Without a billing controller the free edition throws an IllegalStateException
            // instead of guessing.
            m.updateUnlimited()
            fail("the free edition needs billing to decide")
        } catch (e: IllegalStateException) {
        }

        val service = BillingService()
        val controller = BillingController(service)
        YoModel.billingController = controller
        m.billingModel = controller.model
        // With billing attached and nothing bought, the manager stays free and is not in sale
        // mode.
        m.updateUnlimited()
        assertFalse(m.isUnlimited)
        assertTrue(m.isFree())
        assertFalse(m.isNoAdsPurchased())
        assertFalse("no sale without a discount", m.isSaleMode())

        var changes = 0
        m.onChange.add { changes++ }
        // Marks the unlimited product as bought in the test billing service; the next update picks
        // it up.
        service.setPurchasedForTest(BillingController.UNLIMITED_SKU, true)
        m.updateUnlimited()
        assertTrue(m.isUnlimited)
        assertFalse(m.isFree())
        assertEquals(1, changes)
        // A second update with no change fires no further event.
        m.updateUnlimited()
        assertEquals(1, changes)
    }

    @Test
    fun unlimitedEditionNeedsNoBilling() {
        YoModel.edition = Edition.UNLIMITED
        val m = LicenseManager()
        m.updateUnlimited()
        assertTrue(m.isUnlimited)
        // -1 is the limited-days count the unlimited edition reports.
        assertEquals(-1, m.limitedDaysCount)
    }
}
