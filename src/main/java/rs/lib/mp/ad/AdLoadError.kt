/*
 * An RsError with id "error", the translated "Error" message and a numeric code that defaults to
 * -1.
 */
package rs.lib.mp.ad

import config.AppConfig
import rs.lib.mp.RsError

class AdLoadError(val code: Int = -1) : RsError("error", AppConfig.translate("Error")) {
}
