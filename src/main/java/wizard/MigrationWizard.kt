package wizard

import android.content.Context
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import config.AppConfig
import core.Logger
import rs.lib.mp.event.Signal
import storage.LegacyStorage
import yo.lib.mp.model.options.GeneralSettings
import java.io.File

/**
 * Asks the user to move the landscapes of the legacy folder into the app's own storage and moves
 * them. onFinish tells Result.OK when they were moved, else Result.CANCEL.
 */
class MigrationWizard(private val fragment: Fragment, wizardContext: Any?) {
    enum class Result { OK, CANCEL }

    val onFinish = Signal<Result?>()
    private var dialog: AlertDialog? = null
    private var showAgain = true
    private var finished = false

    fun shouldShowAgain(): Boolean = showAgain

    fun start(type: MigrationType) {
        Logger.log("MigrationWizard.start(), type=$type")
        val context = fragment.requireContext()
        val checkBox = CheckBox(context)
        checkBox.text = AppConfig.translate("Show again")
        checkBox.isChecked = true
        dialog = AlertDialog.Builder(context)
            .setTitle(AppConfig.translate("Landscapes"))
            .setMessage(AppConfig.translate("Move your landscapes to the new storage so YoWindow can keep showing them."))
            .setView(checkBox)
            .setPositiveButton(AppConfig.translate("Move")) { _, _ ->
                showAgain = checkBox.isChecked
                finish(if (migrate(context)) Result.OK else Result.CANCEL)
            }
            .setNegativeButton(AppConfig.translate("Cancel")) { _, _ ->
                showAgain = checkBox.isChecked
                finish(Result.CANCEL)
            }
            .setOnCancelListener { finish(Result.CANCEL) }
            .create()
        dialog?.show()
    }

    /** Copies each legacy landscape into files/landscape/author; true when all were copied. */
    private fun migrate(context: Context): Boolean {
        val source = File(LegacyStorage(context).getPath(1))
        val target = File(context.filesDir, "landscape/author")
        return try {
            LegacyStorage.listLandscapes(source).forEach { it.copyRecursively(File(target, it.name), overwrite = true) }
            GeneralSettings.setAreLegacyLandscapesMovedToStorage(true)
            showAgain = false
            true
        } catch (e: Exception) {
            Logger.warn("MigrationWizard.migrate() failed", e)
            false
        }
    }

    private fun finish(result: Result) {
        if (finished) return
        finished = true
        dialog = null
        onFinish.dispatch(result)
    }

    fun dispose() {
        finished = true
        dialog?.dismiss()
        dialog = null
    }
}
