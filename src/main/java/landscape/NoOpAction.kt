/*
 * Shared do-nothing callback wherever a () -> Unit is required.
 */
package landscape

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
