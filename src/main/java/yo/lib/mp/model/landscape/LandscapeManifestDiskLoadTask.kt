package yo.lib.mp.model.landscape

import core.Clock
import core.Logger
import config.AppConfig
import rs.lib.mp.RsError
import rs.lib.mp.file.FileLoader
import rs.lib.mp.file.FsPath
import rs.lib.mp.file.TextFiles
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.BaseTask
import yo.lib.mp.model.storage.UrlContent

class LandscapeManifestDiskLoadTask(val parentUrl: String) : BaseTask(Clock.thread()) {
    /**
     * Non-null only after a successful parse.
     */
    var result: LandscapeManifest? = null
        private set

    /**
     * Returns null when parsing yields no JSON object; otherwise the manifest is read and then
     * sealed, and exceptions from reading propagate to doRun's catch.
     */
    private fun readJson(json: String): LandscapeManifest? {
        val jsonObject = JsonUtils.parseJsonObject(json) ?: return null
        return LandscapeManifest().apply {
            readJson(jsonObject)
            seal()
        }
    }

    override fun doRun() {
        Logger.debug("LandscapeManifestDiskLoadTask.doStart(), url=$parentUrl")
        var errorId = "error"
        // Holds error details for the generic error below, not file text, and is set only on the
        // file-not-found path.
        var content: String? = null
        var results: String? = null
        var error: RsError? = null
        val isFile = parentUrl.startsWith("file://") || parentUrl.startsWith("document://")
        val isContent = parentUrl.startsWith("content://")
        val isAssets = parentUrl.startsWith("assets://")
        if (isContent) {
            // A content directory is searched for landscape.ywlj, and a null content here reaches
            // the generic error below; a single content URL's load error finishes directly.
            val dir = UrlContent.isDirectory(parentUrl)
            if (dir) {
                var fileResult = UrlContent.loadTextFileAtContentUrl(parentUrl, "landscape.ywlj")
                results = fileResult.content
            } else {
                var fileResult = FileLoader.fromUrl(parentUrl, "landscape.ywlj")
                val fileError = fileResult.error
                if (fileError != null) {
                    errorFinish(fileError)
                    return
                }
                results = fileResult.content
            }
        } else if (isAssets) {
            // Assets are read by joining the path with the file name, with no directory check.
            results = TextFiles.readText(parentUrl + "/landscape.ywlj")
        } else if (isFile) {
            var path = FsPath(parentUrl)
            // A directory must contain landscape.ywlj; a path that is not a directory is handed to
            // FileLoader together with the file name.
            if (path.isDirectory()) {
                path = FsPath(parentUrl, "landscape.ywlj")
                if (!path.exists()) {
                    errorId = "fileNotFound"
                    content = "File not found, path=" + path.path()
                } else {
                    results = TextFiles.readText(path.path())
                }
            } else {
                var fileResult = FileLoader.fromPath(path, "landscape.ywlj")
                val fileError = fileResult.error
                if (fileError != null) {
                    errorFinish(fileError)
                    return
                }
                results = fileResult.content
            }
        } else {
            errorFinish(RsError(errorId, ("\n" + " Unexpected scheme\n" + " url: \"" + parentUrl + "\"\n" + " ").trimIndent()))
            return
        }
        // Reached with null text from any branch that did not finish on its own; the translated
        // "Error" message is shown and the details go to internalDetails.
        if (results == null) {
            error = RsError(errorId, AppConfig.translate("Error"))
            error.internalDetails = content
            errorFinish(error)
            return
        }
        try {
            // A null parse result, from JSON that is not an object, finishes with a plain
            // "Manifest JSON error".
            this.result = readJson(results)
            if (this.result == null) {
                errorFinish(RsError("error", "Manifest JSON error"))
            }
        } catch (e: IllegalArgumentException) {
            // Every scheme finishes with the manifest error; for a file directory the unreadable
            // landscape.ywlj is deleted first.
            if (isFile) {
                var path = FsPath(parentUrl)
                if (path.isDirectory()) {
                    var badFile = FsPath(path.path(), "landscape.ywlj")
                    if (badFile.exists()) {
                        Logger.info("LandscapeManifestDiskLoadTask", "delete badFile: " + badFile.path())
                        badFile.delete()
                    }
                }
            }
            error = RsError("error", "Manifest JSON error: " + e.message)
            error.setLink("Verify Manifest text", "https://jsonformatter.curiousconcept.com")
            error.internalDetails = e.message + ", url=" + parentUrl
            errorFinish(error)
        }
    }
}
