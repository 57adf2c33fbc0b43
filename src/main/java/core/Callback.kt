package core

/** Work to run when something is done. */
fun interface Callback {
    fun run()
}
