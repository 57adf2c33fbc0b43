package yo.host

import android.app.Application
import android.content.res.Configuration

/** The app's Application (named in the manifest): it starts the host. */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        HostApp.init(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (HostApp.isInitialized) HostApp.getInstance().onConfigurationChanged(newConfig)
    }
}
