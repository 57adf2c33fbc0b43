// Stands in for AppCenter Distribute (in-app updates of test builds), which can't be had here: it
// is enabled when started and switched on; no update is offered.
package com.microsoft.appcenter.distribute

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.AppCenterService
import com.microsoft.appcenter.utils.async.AppCenterFuture

class Distribute : AppCenterService() {
    companion object {
        private var enabled = true

        @JvmStatic
        fun setEnabled(value: Boolean): AppCenterFuture<Void?> {
            enabled = value
            return AppCenterFuture(null)
        }

        @JvmStatic
        fun isEnabled(): AppCenterFuture<Boolean> = AppCenterFuture(enabled && AppCenter.isStarted(Distribute::class.java))
    }
}
