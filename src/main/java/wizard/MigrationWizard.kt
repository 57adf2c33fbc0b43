/*
 * Shows a confirm dialog with a "Show again" box, and on Move runs LandscapeMigrationController
 * while a progress dialog shows whenever the controller reports it visible. Move and Cancel both
 * record the box's state. Backing out ends with Result.CANCEL. When the controller finishes, any
 * migration data marks the legacy landscapes as moved, clears showAgain and gives OK; otherwise
 * the result is CANCEL. onFinish is dispatched once at most, and dispose marks the wizard finished
 * so no result follows it.
 */
package wizard

import android.app.ProgressDialog
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.landscape.transfer.LandscapeMigrationController
import config.AppConfig
import core.Logger
import rs.lib.mp.event.Signal
import yo.lib.mp.model.options.GeneralSettings

/**
 * Asks the user to move the landscapes of the legacy folder into the app's own storage and moves
 * them. onFinish tells Result.OK when they were moved, else Result.CANCEL.
 */
class MigrationWizard(private val fragment: Fragment, wizardContext: Any?) {
    enum class Result { OK, CANCEL }

    val onFinish = Signal<Result?>()
    private var dialog: AlertDialog? = null
    /**
     * Callers read this through shouldShowAgain after finishing. Only the two buttons and a
     * successful move change it.
     */
    private var showAgain = true
    private var finished = false
    private val migration = LandscapeMigrationController()
    private var progress: ProgressDialog? = null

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
                migrate()
            }
            .setNegativeButton(AppConfig.translate("Cancel")) { _, _ ->
                showAgain = checkBox.isChecked
                finish(Result.CANCEL)
            }
            .setOnCancelListener { finish(Result.CANCEL) }
            .create()
        dialog?.show()
    }

    /** Moves the legacy landscapes into the app's storage (LandscapeMigrationController), with a progress dialog meanwhile. */
    private fun migrate() {
        // Both callbacks are set before startMigration, so no report the controller makes while
        // starting is missed.
        migration.onProgressVisibilityChanged = { visible ->
            progress?.dismiss()
            progress = if (visible) ProgressDialog.show(fragment.requireContext(), null, AppConfig.translate("Please wait..."), true) else null
        }
        migration.onMigrationFinished = {
            val moved = migration.migrationData.isNotEmpty()
            if (moved) {
                GeneralSettings.setAreLegacyLandscapesMovedToStorage(true)
                showAgain = false
            } else {
                // An empty migrationData counts as nothing moved. The result is CANCEL, and
                // showAgain keeps the box's value.
                Logger.warn("MigrationWizard.migrate(), no landscape moved")
            }
            finish(if (moved) Result.OK else Result.CANCEL)
        }
        migration.startMigration()
    }

    private fun finish(result: Result) {
        if (finished) return
        finished = true
        dialog = null
        onFinish.dispatch(result)
    }

    fun dispose() {
        // The flag is set first, so a migration callback arriving after disposal cannot dispatch
        // onFinish.
        finished = true
        migration.cancelMigration()
        progress?.dismiss()
        progress = null
        dialog?.dismiss()
        dialog = null
    }
}
