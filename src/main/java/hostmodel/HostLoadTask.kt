package hostmodel

import core.Logger
import core.MainThread
import rs.lib.mp.task.CompositeTask
import yo.host.HostApp
import yo.host.LandscapeRepositoryInitializer
import yo.app.R
import yo.lib.mp.model.RemoteConfigLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.LocationManagerLoadTask

/**
 * The host's load: the options, the remote config (its defaults, then its download), the landscape registry, the landscape storage and the locations
 * (read off the main thread); it finishes on the main thread. The host model is handed to the host
 * first, so onLoad finds it.
 */
class HostLoadTask : CompositeTask() {
    val model = HostModel()

    override fun isManual(): Boolean = true

    override fun doInit() {
        name = "HostLoadTask"
        HostApp.getInstance().init(model)
        val optionsTask = YoModel.options.loadTask
        if (optionsTask != null && !optionsTask.isStarted) add(optionsTask)
        val resources = core.ContextHolder.getContext().resources
        add(RemoteConfigLoadTask { resources.getXml(R.xml.remote_config_defaults) })
    }

    override fun doRun() {
        NativeLandscapeInfos.load()
        YoModel.landscapeManager.readJson()
        LandscapeRepositoryInitializer(null)
        val locationTask = LocationManagerLoadTask(model.locationManager)
        locationTask.onFinishSignal.addOnceFunction {
            MainThread.getInstance().post {
                val error = locationTask.error
                if (error != null) errorFinish(error) else done()
                Logger.info("HostLoadTask", "loaded, error=$error")
            }
        }
        locationTask.start()
    }
}
