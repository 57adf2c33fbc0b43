package callback

/**
 * A callback without arguments.
 */
fun interface Callback0 {
    operator fun invoke()
}
