package rs.lib.mp.task

/** A part's preload: its load given a time limit ([TimeoutTask]); an optional one lets the part go on without it. */
typealias PreloadTask = TimeoutTask
