/*
 * Shared no-op () -> Unit action; invoking it has no effect.
 */
package app.main

object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
