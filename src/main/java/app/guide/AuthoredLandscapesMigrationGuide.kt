/*
 * On API 29+, offers a migration wizard for legacy authored landscapes and restarts the app when
 * the wizard reports OK. The companion's shouldShow gates the offer on a reminder flag, a
 * moved-to-storage setting, a one-day pause since the last launch, read-storage permission and a
 * non-empty legacy directory. launch starts the wizard and stamps the reminder time. The wizard's
 * finish event decides whether to remind again and, unless the guide was cancelled, finishes it.
 * onDispose tears the wizard down only on cancel.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.os.Build
import app.util.Assertions
import guide.Guide
import permission.Permissions
import restart.AppRestarter
import rs.lib.mp.event.EventListener
import storage.LegacyStorage
import time.TimeUtils
import wizard.MigrationType
import wizard.MigrationWizard
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import java.io.File

class AuthoredLandscapesMigrationGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        fun shouldShow(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 29) return false
            val o = GeneralOptions
            if (!o.authoredLandscapesAndroidQMigrationGuide.toShow) return false
            if (GeneralSettings.getAreLegacyLandscapesMovedToStorage()) return false
            val now = TimeUtils.getTime()
            val timestamp = o.authoredLandscapesAndroidQMigrationGuide.timestamp
            // A zero timestamp means the guide was never launched. Otherwise a launch less than
            // 24*3600*1000 ago suppresses it: for example, a stamp at t with now at t + 3,600,000
            // returns false.
            if (!TimeUtils.isZero(timestamp) && (now - timestamp < 24 * 3600 * 1000L)) return false

            if (!Permissions.isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return false
            }
            val authoredDir = LegacyStorage(context).getPath(1)
            val oldLandscapes = LegacyStorage.listLandscapes(File(authoredDir))
            // With nothing to migrate, the reminder is switched off permanently, so this directory
            // scan is not repeated.
            if (oldLandscapes.isEmpty()) {
                o.authoredLandscapesAndroidQMigrationGuide.toShow = false
                return false
            }
            return true
        }
    }
    private var wizard: MigrationWizard? = null
    private val wizardListener = object : EventListener<MigrationWizard.Result?> {
        override fun onEvent(value: MigrationWizard.Result?) {
            val result = value
            val reminderGuide = GeneralOptions.authoredLandscapesAndroidQMigrationGuide
            // The wizard decides whether the reminder stays on. The field is cleared before
            // finish, so onDispose has nothing left to dispose.
            reminderGuide.toShow = checkNotNull(wizard).shouldShowAgain()
            wizard = null
            if (!isCancelled) {
                finish()
                // The app restarts only on OK; other results just finish the guide.
                if (result == MigrationWizard.Result.OK) {
                    restartApp()
                }
            }
        }
    }

    override fun launch() {
        // launch must not run twice on the same guide.
        Assertions.assertNull(wizard, "Wizard NOT null")
        val main = (controller as AndroidGuideController).getMainFragment()
        val wizard = MigrationWizard(main, main.getWizardContext())
        wizard.onFinish.subscribe(wizardListener)
        wizard.start(MigrationType.MIGRATION)
        this.wizard = wizard
        // Stamped at launch, this starts the one-day pause checked in shouldShow.
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.timestamp = TimeUtils.getTime()
    }

    override fun onDispose() {
        super.onDispose()
        // On cancel the running wizard is disposed; after a normal finish, the listener has
        // already set it to null.
        if (isCancelled) {
            wizard?.dispose()
            wizard = null
        }
    }

    private fun restartApp() {
        val restarter = AppRestarter()
        restarter.start()
    }
}
