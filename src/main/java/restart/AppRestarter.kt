package restart

import android.content.Intent
import core.ContextHolder
import core.Logger

/** Restarts the app: its launcher activity in a fresh task, then this process ends. */
class AppRestarter {
    fun start() {
        val context = ContextHolder.getContext()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        Logger.log("AppRestarter.start(), intent=$intent")
        if (intent == null) return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }
}
