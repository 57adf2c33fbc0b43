/*
 * Connects a TimeBar with the current location's moment model, the landscape context, the license
 * manager and the options. getOrCreateView builds the bar once through attachView, which
 * subscribes every listener and pushes the initial offset, lock threshold and options. detachView,
 * also reached through dispose, unsubscribes them. Moments flow both ways: model changes are
 * copied into the bar with modelListener detached so the copy is not echoed back, and bar edits
 * reach the model as instant moments.
 */
package app.tablet

import core.Clock
import main.LocationModel as LandscapeInfo
import main.MainModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import timebar.TimeBar
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

/**
 * Binds forecast time bar model with its view.
 */
class WeatherViewBinder(private val rootView: MainModel) {
    /**
     * Stays null until getOrCreateView runs attachView.
     */
    private var view: TimeBar? = null

    /**
     * Throws if the bar has not been created yet.
     */
    fun getView(): TimeBar {
        return view ?: throw UninitializedPropertyAccessException("lateinit property view has not been initialized")
    }

    /**
     * Checks that it is called on the main thread, then moves the update onto rootView's thread.
     */
    private val licenseListener: EventListener<Any> = EventListener {
        Clock.getMainThread().checkThread()
        rootView.getThread().enqueue {
            updateLicense()
        }
    }


    private val optionsListener: EventListener<Event> = EventListener {
        Clock.getMainThread().checkThread()
        rootView.getThread().enqueue {
            updateOptions()
        }
    }

    /**
     * Only full or forecast context deltas update the bar's offset.
     */
    private val deltaListener: EventListener<Event> = EventListener { e ->
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.forecast) {
            updateForecastDays()
        }
    }

    /**
     * modelListener is removed during the assign, so the copy from the model is not pushed back as
     * an instant moment. It is added again afterwards.
     */
    private val momentListener: EventListener<Event> = EventListener {
        getView().moment.onChange.remove(modelListener)
        val model: LandscapeInfo = rootView.getLocation()
        getView().moment.assign(model.getMomentModel().moment)
        getView().moment.onChange.add(modelListener)
    }

    private val modelListener: EventListener<Event> = EventListener {
        // A moment edited on the time bar resets the landscape animator and is pushed to the model
        // as an instant change. The moment may change on its location's thread: this runs on the view's.
        rootView.getThread().runOrPost {
            rootView.getLandscape().getRenderer().getAnimator().reset()
            val moment: Moment = getView().moment
            rootView.getLocation().getMomentModel().momentController.setInstantMoment(moment)
        }
    }

    /**
     * The bar's moment is synced before modelListener is added. Each update runs once before its
     * listener is added, so the bar starts out current.
     */
    private fun attachView(): TimeBar {
        val model: LandscapeInfo = rootView.getLocation()
        view = TimeBar(model.getLocationInfo(), model.getMomentModel())
        rootView.getLandscape().getContext().onChange.add(deltaListener)
        model.getMomentModel().moment.onChange.add(momentListener)
        getView().moment.assign(model.getMomentModel().moment)
        getView().moment.onChange.add(modelListener)
        updateForecastDays()
        updateLicense()
        YoModel.licenseManager.onChange.add(licenseListener)
        updateOptions()
        YoModel.options.onChange.add(optionsListener)
        return getView()
    }

    private fun updateLicense() {
        val licenseManager: LicenseManager = YoModel.licenseManager
        // Free licenses lock days beyond the limited count; other licenses get -1.
        val lockThreshold = if (licenseManager.isFree()) licenseManager.getLimitedDaysCount() else -1
        getView().setLockThreshold(lockThreshold)
    }

    private fun updateOptions() {
        val timeBar: TimeBar = getView()
        timeBar.setReversed(DebugOptions.isTomorrowVisible())
        getView().setMinHourWidth(DebugOptions.getMinHoursToFillScreen())
    }

    private fun updateForecastDays() {
        val offsetX: Int = rootView.getLandscape().getContext().forecastInfo.getOffsetX()
        getView().setOffsetX(offsetX)
    }

    /**
     * The license listener is removed even if no bar was created. The other listeners are removed
     * only when a view exists.
     */
    fun detachView() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (view != null) {
            getView().moment.onChange.remove(modelListener)
            rootView.getLocation().getMomentModel().moment.onChange.remove(momentListener)
            rootView.getLandscape().getContext().onChange.remove(deltaListener)
            YoModel.options.onChange.remove(optionsListener)
        }
    }

    /** The time bar (made on first use). */
    fun getTimeBar(): TimeBar = getOrCreateView()

    fun dispose() = detachView()

    /**
     * Creates and wires the bar on the first call; later calls return the same bar.
     */
    fun getOrCreateView(): TimeBar {
        if (view == null) {
            view = attachView()
        }
        return getView()
    }
}
