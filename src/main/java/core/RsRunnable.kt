package core

/** Work posted to a thread (a Runnable with the project's name). */
interface RsRunnable : Runnable
