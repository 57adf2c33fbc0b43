package yo.lib.mp.model.server.ml

/**
 * Names one sky-mask inference on the server: the task the server opened and the file it was
 * given, which together address the results.
 */
data class InferenceTaskParams(val taskId: String, val fileId: String)
