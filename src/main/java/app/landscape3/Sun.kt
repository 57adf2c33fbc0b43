package app.landscape3

import app.thunder.TimeDelta
import landscape.LandscapePart

/** The sun disc of the sky ("sun" sprite): shown by day, hidden at night. */
class Sun : LandscapePart("sun") {
    override fun onAttachShallow() {
        update()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light || delta.time) update()
    }

    private fun update() {
        sprite?.isVisible = context.isDaytime
    }
}
