/*
 * Factory that builds a fresh CountdownTimer set to 1000 on each call.
 */
package yo.lib.mp.model.location.weather

import timer.CountdownTimer

internal object WeatherUpdaterTimerClosure2: () -> CountdownTimer {
    override operator fun invoke(): CountdownTimer {
        return CountdownTimer(1000L)
    }
}
