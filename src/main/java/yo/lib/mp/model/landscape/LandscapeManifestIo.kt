/*
 * Loads a manifest from a stream; when parsing yields no object it returns a fresh manifest, not
 * sealed here, holding only its default view.
 */
package yo.lib.mp.model.landscape

import java.io.InputStream
import rs.lib.mp.file.StreamReader
import rs.lib.mp.json.JsonUtils

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val jsonObject = JsonUtils.parseJsonObject(StreamReader.readText(stream))
        val result = LandscapeManifest()
        if (jsonObject != null) {
            result.readJson(jsonObject)
            result.seal()
        }
        return result
    }
}
