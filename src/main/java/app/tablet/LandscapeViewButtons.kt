package app.tablet

/** The landscape view's edit buttons of the tablet screen. */
typealias LandscapeViewButtons = EditButtonsController
