package core

/** Work to run later (the platform's Runnable). */
typealias Runnable = java.lang.Runnable
