/*
 * Supplies two no-argument function objects: one makes a Random2 seeded from the current clock
 * time, the other does nothing.
 */
package app.landscape3

import core.Clock
import random.Random2
import random.createRandom

object ContextFactories {
    object SharedContextFactory : Function0<Random2> {
        override operator fun invoke(): Random2 = createRandom(Clock.now())
    }

    object NoOpAction : Function0<Unit> {
        override operator fun invoke() {
        }
    }
}
