/*
 * Reruns inference on the eraser choice fragment with the parameters from the mask task's
 * inference status, and does nothing when the status or its parameters are null.
 */
package app.eraser

import skymask.SkyMaskTask

internal class InferenceResultAction(
    private val maskTask: SkyMaskTask,
    private val eraserChoiceFragment: EraserChoiceFragment
) : () -> Unit {
    override fun invoke() {
        val task = maskTask
        val status = task.getInferenceStatus() ?: return
        val taskParams = status.taskParams ?: return
        eraserChoiceFragment.runInferenceWithParams(taskParams)
    }

}
