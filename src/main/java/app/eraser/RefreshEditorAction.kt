/*
 * Finishes the fragment's preload, then updates its sky horizon.
 */
package app.eraser

internal class RefreshEditorAction(private val fragment: PreviewFragment) : () -> Unit {
    override fun invoke() {
        fragment.runPreloadFinish()
        fragment.runSkyHorizonUpdate()
    }
}
