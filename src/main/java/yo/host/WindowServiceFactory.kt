/*
 * Function object that builds a new WindowService for the stored application on each call.
 */
package yo.host

import window.WindowService

internal class WindowServiceFactory(private val application: YoWindowApplication) : () -> WindowService {
  override operator fun invoke(): WindowService {
    return WindowService(application)
  }
}
