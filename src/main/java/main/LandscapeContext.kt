package main

/** What a landscape load works in: the host that shows it and the history the user goes back in. */
class LandscapeContext(val host: LandscapeHost) {
    /** The landscapes shown before, to go back to. */
    inner class LandscapeController {
        private val history = ArrayList<String>()

        init {
            host.onLandscapeChange.add { onChange() }
        }

        private var current = host.getLandscape().id
        private var goingBack = false

        private fun onChange() {
            if (!goingBack) history.add(current)
            current = host.getLandscape().id
        }

        fun canGoBack(): Boolean = history.isNotEmpty()

        fun goBack() {
            val id = history.removeAt(history.size - 1)
            goingBack = true
            host.setLandscape(id)
            goingBack = false
        }
    }

    private val controller = LandscapeController()

    /** Gives the landscape view (the nest on the stage) the context's landscapes are shown in. */
    inner class LandscapeProvider {
        val landscapeView: landscape.LandscapeView2
            get() = services.AppServices.instance.getLandscapePreview()
    }

    val landscapeProvider = LandscapeProvider()

    fun getLandscapeController(): LandscapeController = controller
}
