package core

/** A piece of work posted to a thread; it is also a () -> Unit, so it goes where a lambda does. */
interface Action : () -> Unit {
    fun run()

    override fun invoke() = run()
}
