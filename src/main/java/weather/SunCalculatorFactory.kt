/*
 * A singleton function object that builds a new SunCalculator on every call, so it can serve as
 * the initializer passed to lazy.
 */
package weather

import astro.SunCalculator

object SunCalculatorFactory : () -> SunCalculator {
    override operator fun invoke(): SunCalculator = SunCalculator()
}
