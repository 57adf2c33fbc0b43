package landscape

/**
 * The views a landscape shows, apart from its part tree; the members come with the files that
 * call them.
 */
class LandscapeViews {
    /** The sky gradient the views are drawn over, or null for the sky's own colours. */
    var gradient: GradientColors? = null
        private set

    fun setGradient(value: GradientColors?) {
        gradient = value
    }
}
