/*
 * Pairs an HTTP status code with an RsError whose error code is "httpError".
 */
package rs.lib.mp.net

import rs.lib.mp.RsError

class HttpError(
    val statusCode: Int, message: String?, internalDetails: String?
) : RsError("httpError", message, internalDetails) {
    companion object
}
