/*
 * Starts App Center with its analytics, crash and distribution modules on the fragment's
 * application, then turns distribution on and logs its enabled state.
 */
package app.debug

import app.main.MainFragment
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import core.Logger
import com.microsoft.appcenter.AppCenter
import yo.lib.mp.model.StoreUtil

object AppCenterSetup {
    fun setup() {
    }

    /**
     * The fragment must be attached to an activity, because requireActivity throws otherwise.
     */
    fun initAppCenter(fragment: MainFragment) {
        AppCenter.start(
            fragment.requireActivity().application,
            StoreUtil.microsoftAppcenterAppSecret,
            Analytics::class.java, Crashes::class.java, Distribute::class.java
        )
        Distribute.setEnabled(true);
        // isEnabled answers asynchronously, so the log line appears once that result arrives.
        Distribute.isEnabled().thenAccept { logDistributeEnabled(it) }
    }

    private fun logDistributeEnabled(b: Boolean?) {
        Logger.info("Distribute enabled=$b")
    }
}
