package app.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import task.TaskRunnable

class WeatherStatePanelView {
    private class RefreshRunnable(private val panelView: WeatherStatePanelView) : TaskRunnable {
        override fun run() {
            panelView.refreshViews()
        }
    }

    private class ApplyStateAction(
        private val panelView: WeatherStatePanelView,
        private val refreshWeatherData: Boolean
    ) : () -> Unit {
        override operator fun invoke() {
            applyWeatherState(this.panelView, this.refreshWeatherData)
            this.panelView.refreshViews()
        }
    }

    private class LoadWeatherAction(private val panelView: WeatherStatePanelView) : () -> Unit {
        override operator fun invoke() {
            // Requests a weather reload with a zero delay.
            getHostView(panelView).location.weather.loadWeather(true, 0L, true)
        }
    }

    private class FinishUpdateRunnable(private val panelView: WeatherStatePanelView, val isFail: Boolean) :
        TaskRunnable {
        override fun run() {
            // setUpdating receives the failure flag, not a plain "done" flag.
            this.panelView.setUpdating(this.isFail)
            setLoadingFlag(this.panelView, false)
            if (this.isFail) {
                val t = getTimer(this.panelView)
                // After a failure, retries after 3 seconds in slow mode and 1 second otherwise.
                t.setDelay(if (isSlowMode(this.panelView)) 3000L else 1000L)
                // Reset before start so a retry timer already running restarts with the new delay.
                t.reset()
                t.start()
            }
            this.panelView.refreshViews()
        }
    }

    private class MarkLoadedRunnable(private val panelView: WeatherStatePanelView) : TaskRunnable {
        override fun run() {
            // Marks data as loaded before refreshing so the views show the loaded state.
            setLoadingFlag(this.panelView, true)
            this.panelView.refreshViews()
        }
    }

    private class NoOpEventListener : EventListener {
        /**
         * Ignores every event; onEvent casts its argument, so it throws if given a non-Event.
         */
        fun handleEvent(event: Event?) {
        }

        override fun onEvent(e: Any?) {
            handleEvent(e as Event?)
        }
    }
}
