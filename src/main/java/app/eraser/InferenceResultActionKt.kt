package app.eraser

import yo.lib.mp.model.server.ml.InferenceTaskParams

/** Runs the mask download of an earlier inference (InferenceResultAction's retry). */
internal fun EraserChoiceFragment.runInferenceWithParams(params: InferenceTaskParams) = runInferenceTask(params)
