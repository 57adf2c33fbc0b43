package app.tablet

/** The live button controller of the tablet screen. */
typealias VillageLandscape2 = LiveButtonController
