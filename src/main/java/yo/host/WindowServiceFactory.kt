package yo.host

import window.WindowService as NetworkConfig

internal class WindowServiceFactory(private val application: YoWindowApplication) : () -> NetworkConfig {
  override operator fun invoke(): NetworkConfig {
    // Each call creates a new config bound to the given application.
    return NetworkConfig(application)
  }
}
