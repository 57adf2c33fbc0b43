/*
 * Opens a landscape named by a URI and fills the shared loadState for it. doInit reuses or
 * registers a LandscapeInfo keyed by the URI string. If that info has no manifest, doInit adds a
 * child ManifestTask, which reads the manifest from inside the zip stream. The child's finish
 * callback stores the manifest and then calls updateState. When the manifest already exists,
 * updateState runs at once. The loadState object is changed in place, so anyone holding it sees
 * the updates.
 */
package app.landscape2

import android.content.Context
import android.net.Uri
import reporting.ErrorReporter
import java.util.zip.ZipInputStream
import load.LoadState
import core.Logger
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import scene.Scene
import io.source.StreamSource
import yo.host.HostApp
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo

class OpenLandscapeTask(
    private val uri: Uri,
): CompositeTask() {
    var loadState = LoadState()
        private set
    private var landscapeInfo: LandscapeInfo? = null

    private val appContext: Context
        get() = HostApp.instance.context

    private fun readManifest(): LandscapeManifest? {
        Scene.ensureReady()
        var stream = StreamSource.open(appContext, uri)
        // If the URI cannot be opened, the state is marked not loaded with index -1, and null is
        // returned without touching the zip code.
        if (stream == null) {
            val state = loadState
            state.loaded = false
            state.index = -1
            loadState = state
            return null
        }

        stream = ZipInputStream(stream)
        try {
            while (true) {
                // Entries are scanned in order, and the first name ending in "ywlj" is parsed from
                // the current entry. Running out of entries returns null.
                val entry = stream.nextEntry ?: return null
                val name: String = entry.name
                if (name.endsWith("ywlj")) {
                    return LandscapeManifestIo.loadJson(stream)
                }
                stream.closeEntry()
            }
        } catch (t: Exception) {
            // Any read or parse failure is reported and marks the state not loaded. The finally
            // block closes the stream on every path, including the early returns inside the loop.
            ErrorReporter.report(t)
            val state = loadState
            state.loaded = false
            loadState = state
        } finally {
            stream.close()
        }
        return null
    }


    /**
     * loaded is set true first and then reset to false when the info still lacks a manifest, for
     * example when the child task found none.
     */
    private fun updateState() {
        loadState.loaded = true
        val info = landscapeInfo
        if (info != null && info.hasManifest) {
            loadState.needsManifest = false
            loadState.isContentUri = uri.scheme == "content"
        } else {
            loadState.loaded = false
        }
    }

    override fun doInit() {
        Logger.d(TAG, "opening $uri ...")
        val id = uri.toString()
        landscapeInfo = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id)
        val landscapeInfo = landscapeInfo!!
        // A new info is stored only when the id is absent, so repeated opens of the same URI share
        // one LandscapeInfo.
        if (LandscapeInfoCollection.getOrNull(id) == null) {
            LandscapeInfoCollection.put(landscapeInfo)
        }
        loadState.landscapeInfo = landscapeInfo
        // a file's landscape is read from the file (a zip) where it is
        if (uri.scheme == "file") landscapeInfo.localPath = uri.path
        if (!landscapeInfo.hasManifest) {
            val task = ManifestTask()
            task.onFinishSignal.addOnceFunction {
                val manifest = task.getResult()
                if (manifest != null) {
                    landscapeInfo.manifest = manifest
                }
                updateState()
                Unit
            }
            // Returning here leaves updateState to the child's once-only finish callback.
            add(task)
            return
        }
        updateState()
    }

    inner class ManifestTask : ResultTask() {

        private var manifest: LandscapeManifest? = null

        override fun getResult(): LandscapeManifest? {
            return manifest
        }

        override fun doRun() {
            val result = readManifest()
            manifest = result
        }
    }

    companion object {
        private const val TAG = "OpenLandscapeTask"
    }
}
