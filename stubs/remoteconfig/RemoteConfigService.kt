// Stands in for Firebase Remote Config, which can't be had here. The init task reads the defaults
// XML the program ships into YoRemoteConfig; there is no Firebase backend: a download gives the values
// of the JSON file (an object of keys and values, as the console publishes them) that the system
// property "remoteconfig.values" names, and fails ("unavailable") when none is named.
package remoteconfig

import device.DefaultsXmlLocator
import java.io.File
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import core.MainThread
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * The remote config backend: defaults from XML, and downloads from the values file.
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
            val xml = locator.openDefaultsXml() ?: return
            val map = HashMap<String, String>()
            var tag: String? = null
            var key: String? = null
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                when (xml.eventType) {
                    XmlPullParser.START_TAG -> tag = xml.name
                    XmlPullParser.TEXT -> if (tag == "key") key = xml.text.trim() else if (tag == "value" && key != null) map[key] = xml.text.trim()
                    XmlPullParser.END_TAG -> tag = null
                }
            }
            YoModel.remoteConfig.setDefaults(map)
        }
    }

    /** A fetch of the published values: those of the values file. */
    fun createDownloadTask(): Task = object : Task() {
        override fun doRun() {
            val path = System.getProperty("remoteconfig.values")
            if (path == null) {
                errorFinish(RsError("unavailable", "Remote config unavailable", "no remote config backend"))
                return
            }
            val json = JSONObject(File(path).readText())
            val values = json.keys().asSequence().associateWith { json.get(it).toString() }
            MainThread.getInstance().execute { YoModel.remoteConfig.setValues(values) }
        }
    }
}
