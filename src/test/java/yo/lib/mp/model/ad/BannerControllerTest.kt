package yo.lib.mp.model.ad

import ads.BannerAd
import android.content.Intent
import billing.BillingService
import core.ContextHolder
import core.MpContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import timer.Repeater
import yo.lib.mp.model.BillingController
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import java.time.Duration

/**
 * The banner controller's rules: banners only for free users without a no-ads purchase and with
 * ads available; pause and resume follow the window and the screen; a loaded banner hides the
 * stub. And the retry repeater's growing waits, on a driven clock.
 */
@RunWith(RobolectricTestRunner::class)
class BannerControllerTest {
    private class TestBanner(context: MpContext) : BannerController(context) {
        val calls = ArrayList<String>()
        var stubVisible = false

        fun adsEnabled() = areAdsEnabled
        fun loaded() = adLoaded()

        override fun doDeleteBanner() { calls.add("delete") }
        override fun doGetBanner(): BannerAd = object : BannerAd {}
        override fun doGetWindowWidth(): Int = 400
        override fun doLoadBanner() { calls.add("load") }
        override fun doStubVisibleChange(visible: Boolean) { stubVisible = visible }
        override fun doUpdateAdsContainerHeight(height: Int) {}
        override fun doUpdateBanner() { calls.add("update") }
        override fun doUpdateStub(line1: String, line2: String) { calls.add("stub:$line1") }
        override fun doPause() { calls.add("pause") }
        override fun doResume() { calls.add("resume") }
    }

    private lateinit var service: BillingService
    private val savedEdition = YoModel.edition

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        ContextHolder.setContext(app)
        service = BillingService()
        YoModel.edition = Edition.FREE
        YoModel.licenseManager.billingModel = BillingController(service).model
        YoModel.licenseManager.trialStartGmt = 0L
        YoModel.licenseManager.updateUnlimited()
    }

    @After
    fun tearDown() {
        YoModel.edition = savedEdition
    }

    private fun controller() = TestBanner(MpContext(RuntimeEnvironment.getApplication()))

    @Test
    fun noBannerWithoutAnAdSdkOrForPaidUsers() {
        val c = controller()
        // a free user, but no ad SDK in this build: ads are not available
        assertTrue(YoModel.licenseManager.isFree())
        assertFalse(YoModel.isAdsAvailable())
        assertFalse(c.adsEnabled())

        // the no-ads purchase (the unlimited subscription) turns banners off as well
        service.setPurchasedForTest(BillingController.UNLIMITED_SKU, true)
        YoModel.licenseManager.updateUnlimited()
        assertFalse(YoModel.licenseManager.isFree())
        assertTrue(YoModel.licenseManager.isNoAdsPurchased())
        assertFalse(c.adsEnabled())

        // the unlimited edition needs no purchase to be ad free
        service.setPurchasedForTest(BillingController.UNLIMITED_SKU, false)
        YoModel.edition = Edition.UNLIMITED
        YoModel.licenseManager.updateUnlimited()
        assertFalse(YoModel.isAdsAvailable())
        assertFalse(c.adsEnabled())
    }

    @Test
    fun resumesOnlyWhenWindowRunsAndScreenIsOn() {
        val c = controller()
        c.isWindowPaused = true
        c.isWindowStopped = false
        c.start()
        // the window is still paused: no resume yet
        assertTrue(c.isPaused)
        assertFalse(c.calls.contains("resume"))
        assertTrue(c.calls.contains("stub:Remove ads"))

        c.isWindowPaused = false
        assertFalse(c.isPaused)
        assertEquals(1, c.calls.count { it == "resume" })
        assertTrue(c.stubVisible)

        // screen off pauses, screen on resumes
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertTrue(c.isPaused)
        assertEquals(1, c.calls.count { it == "pause" })
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
        assertFalse(c.isPaused)
        assertEquals(2, c.calls.count { it == "resume" })

        // a licence change while resumed updates the banner
        val updates = c.calls.count { it == "update" }
        YoModel.licenseManager.onChange.dispatch(null)
        assertEquals(updates + 1, c.calls.count { it == "update" })

        // a loaded banner hides the stub
        c.loaded()
        assertFalse(c.stubVisible)

        val deletes = c.calls.count { it == "delete" }
        c.dispose()
        assertTrue(c.isPaused)
        // the loaded banner is let go
        assertEquals(deletes + 1, c.calls.count { it == "delete" })
        // after dispose the licence no longer reaches the controller
        val after = c.calls.size
        YoModel.licenseManager.onChange.dispatch(null)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertEquals(after, c.calls.size)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun retryWaitsGrowStepByStepAndResetStartsOver() {
        var runs = 0
        val r = Repeater { runs++ }
        r.setIntervals(intArrayOf(1, 2, 5))
        fun idle(ms: Long) = ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms))

        r.retryLater()
        idle(999)
        assertEquals(0, runs)
        idle(1)
        assertEquals(1, runs)

        r.retryLater()
        idle(1999)
        assertEquals(1, runs)
        idle(1)
        assertEquals(2, runs)

        // the last wait repeats
        r.retryLater()
        idle(5000)
        assertEquals(3, runs)
        r.retryLater()
        idle(4999)
        assertEquals(3, runs)
        idle(1)
        assertEquals(4, runs)

        // reset drops a waiting retry and goes back to the first wait
        r.retryLater()
        r.reset()
        idle(10_000)
        assertEquals(4, runs)
        r.retryLater()
        idle(1000)
        assertEquals(5, runs)
    }
}
