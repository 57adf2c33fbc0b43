package yo.host.worker

import core.ContextHolder
import work.WorkScheduler
import yo.lib.mp.model.YoModel

/** The host's periodic jobs: the remote config refresh twice a day. */
class JobsController {
    var isStarted = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        WorkScheduler.getInstance(ContextHolder.getContext()).schedulePeriodic(CONFIG_JOB, 12 * 60 * 60 * 1000L) {
            YoModel.remoteConfig.start()
        }
    }

    companion object {
        const val CONFIG_JOB = "remote_config"
    }
}
