package yo.lib.mp.model.server.ml

import analytics.Analytics

/**
 * Usage events of the server sky detection.
 */
object InferenceAnalytics {
    /** The server detection ended without a mask; [reason] says why (e.g. "userPressedBack"). */
    @JvmStatic
    fun logServerInferenceError(reason: String) {
        Analytics.logEvent("server_inference_error", mapOf("reason" to reason))
    }
}
