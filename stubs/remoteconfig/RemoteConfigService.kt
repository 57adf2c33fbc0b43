// Stands in for Firebase Remote Config, which can't be had here. The init task reads the defaults
// XML the program ships into YoRemoteConfig; there is no Firebase backend to fetch from, so every
// download finishes with an "unavailable" error and the defaults stay in force.
package remoteconfig

import device.DefaultsXmlLocator
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * The remote config backend: defaults from XML, and downloads that never reach a server.
 */
class RemoteConfigService {
    var isDebugMode = false
        private set

    fun setDebugMode(value: Boolean) {
        isDebugMode = value
    }

    /** Reads the defaults XML into the remote config's defaults. */
    fun createInitTask(locator: DefaultsXmlLocator): Task = object : Task() {
        override fun doRun() {
            val input = locator.openDefaultsXml() ?: return
            val doc = input.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            val entries = doc.getElementsByTagName("entry")
            val map = HashMap<String, String>()
            for (i in 0 until entries.length) {
                val e = entries.item(i) as Element
                val key = e.getElementsByTagName("key").item(0)?.textContent?.trim() ?: continue
                map[key] = e.getElementsByTagName("value").item(0)?.textContent?.trim() ?: ""
            }
            YoModel.remoteConfig.setDefaults(map)
        }
    }

    /** A fetch from the backend, which is not there. */
    fun createDownloadTask(): Task = object : Task() {
        override fun doRun() {
            errorFinish(RsError("unavailable", "Remote config unavailable", "no remote config backend"))
        }
    }
}
