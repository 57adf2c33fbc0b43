package yo.host.worker

import core.ContextHolder
import work.WorkScheduler
import yo.lib.mp.model.YoModel

/** Downloads the remote config each day for the Russian stores' builds. */
object RuConfigDownloadWorker {
    const val NAME = "ru_config_download"

    @JvmStatic
    fun schedule() {
        if (!YoModel.isRussianStore) return
        WorkScheduler.getInstance(ContextHolder.getContext()).schedulePeriodic(NAME, 24 * 60 * 60 * 1000L) {
            YoModel.remoteConfig.createDownloadTask().start()
        }
    }
}
