package t4

import core.MainThread
import rs.lib.mp.thread.ThreadController

/** The program-wide model the editor screens reach the main thread through. */
class NaturalSkyModel private constructor() {
    fun getMainThreadController(): ThreadController = MainThread.getInstance()

    companion object {
        private val instance = NaturalSkyModel()

        @JvmStatic
        fun getInstance(): NaturalSkyModel = instance
    }
}
