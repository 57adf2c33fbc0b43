package app.main

import android.app.AlertDialog
import android.widget.Toast
import core.Logger
import java.io.File
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

/** The overflow menu's debug menu: clear the landscape cache, dump memory or the options to the log. */
class DebugActions(private val host: OverflowMenuController) {
    private var dialog: AlertDialog? = null

    fun showMenu() {
        val d = dialog ?: AlertDialog.Builder(host.activity).setTitle("Debug")
            .setItems(arrayOf("Clear landscape cache", "Dump memory", "Dump options")) { _, which -> onAction(which) }
            .create().also { dialog = it }
        d.show()
    }

    private fun onAction(which: Int) {
        when (which) {
            0 -> {
                val dir = File(LandscapeServer.resolveCachePath("")).parentFile
                Logger.info("DebugActions: clear landscape cache, dir=$dir, ok=${dir?.deleteRecursively()}")
                Toast.makeText(host.activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
            }
            1 -> {
                System.gc()
                val rt = Runtime.getRuntime()
                Logger.info("DebugActions: memory used=${(rt.totalMemory() - rt.freeMemory()) / 1024}K, max=${rt.maxMemory() / 1024}K")
            }
            2 -> Logger.info("DebugActions: options " + YoModel.options)
        }
    }
}
