/*
 * Extends options loading so that, once the options JSON has been read, migration tasks are queued
 * on this loader.
 */
package app.lifecycle

import migration.LegacyOptionsTask
import migration.OptionsRepairTask
import migration.OptionsUpgradeTask
import rs.lib.mp.task.BaseTask
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.OptionsLoadTask

class ExtraOptionsLoadTask(options: Options) : OptionsLoadTask(options) {
    /**
     * Adds the follow-up tasks once the options have been read.
     */
    override fun doAfterOptionsRead() {
        // Repair and upgrade are each queued only when their need flag is set, repair first, and
        // both use the same extra arguments. The legacy task is considered only when
        // installVersionCode is below 1184 and is queued with the default arguments.
        var task: BaseTask = OptionsRepairTask(json)
        if (task.need) {
            add(task, false, "successive")
        }

        task = OptionsUpgradeTask(json)
        if (task.need) {
            add(task, false, "successive")
        }

        if (GeneralOptions.installVersionCode < 1184) {
            task = LegacyOptionsTask(json)
            if (task.need) {
                add(task)
            }
        }
    }
}
