package v6

import script.Timer

/** A pause of [ms] milliseconds in a script sequence. */
class Delay(ms: Long) : Timer(ms)
