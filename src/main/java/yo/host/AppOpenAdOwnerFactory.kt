/*
 * Stateless factory object that builds a new AppOpenAdOwner on every invocation.
 */
package yo.host

import yo.app.view.ads.AppOpenAdOwner

internal object AppOpenAdOwnerFactory : () -> AppOpenAdOwner {
  override fun invoke(): AppOpenAdOwner {
    return AppOpenAdOwner()
  }
}
