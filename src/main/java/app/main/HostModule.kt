package app.main

/** The host's module of the main screen's window (HomeController.hostModule). */
class HostModule
