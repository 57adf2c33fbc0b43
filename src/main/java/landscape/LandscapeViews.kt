package landscape

/**
 * The views a landscape shows, apart from its part tree; the members come with the files that
 * call them.
 */
class LandscapeViews
