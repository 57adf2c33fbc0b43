package restore

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import core.Clock
import core.ContextHolder
import core.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineResultTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask
import yo.lib.mp.model.storage.UrlContent

/**
 * Tasks that bring landscapes from outside (a picked .yla archive or landscape folder, or a
 * backup folder) into the program's imported-landscapes folder and its landscape catalogue.
 */
object LandscapeTasks {
    /** The folder that holds one sub-folder per imported landscape, next to the user's own "my". */
    @JvmStatic
    fun importedDir(): File = File(File(Disk.getStorageDirPath(6)).parentFile, "imported").also { it.mkdirs() }

    /**
     * Restores the one landscape at [uri]; its result is the new landscape id (a file:// URL),
     * null when the file holds no readable landscape.
     */
    @JvmStatic
    fun createRestoreTask(uri: String): ResultTask = RestoreLandscapeTask(uri)

    /**
     * Restores every landscape of the backup folder at [uri]: those in its "author" folder as the
     * user's own, all others (its "recent" folder or the folder itself) as recent. The result is a
     * RestoreResult; landscapes that can't be read are skipped.
     */
    @JvmStatic
    fun createImportTask(uri: String): ResultTask = ImportLandscapesTask(uri)
}

/** An entry of a folder: its URL, name and whether it is a folder. */
private class Entry(val url: String, val name: String, val isDirectory: Boolean)

private fun isContent(url: String) = url.startsWith("content://")

private fun plainPath(url: String) = url.removePrefix("file://").removePrefix("document://")

private fun isFolder(url: String): Boolean =
    if (isContent(url)) UrlContent.isDirectory(url) else File(plainPath(url)).isDirectory

private fun listEntries(url: String): List<Entry> {
    if (isContent(url)) {
        val dir = DocumentFile.fromTreeUri(ContextHolder.getContext(), Uri.parse(url)) ?: return emptyList()
        return dir.listFiles().map { Entry(it.uri.toString(), it.name ?: "", it.isDirectory) }
    }
    val files = File(plainPath(url)).listFiles() ?: return emptyList()
    return files.sortedBy { it.name }.map { Entry("file://" + it.path, it.name, it.isDirectory) }
}

private fun openStream(url: String): InputStream =
    if (isContent(url)) {
        ContextHolder.getContext().contentResolver.openInputStream(Uri.parse(url))
            ?: throw IOException("can't open $url")
    } else {
        File(plainPath(url)).inputStream()
    }

/**
 * Copies the landscape at [url] into [dir]: a folder's files one by one, an archive's entries
 * unpacked (flat, by file name). Returns the number of files written.
 */
private fun copyLandscape(url: String, dir: File): Int {
    var count = 0
    if (isFolder(url)) {
        for (entry in listEntries(url)) {
            if (entry.isDirectory) continue
            openStream(entry.url).use { input -> File(dir, entry.name).outputStream().use { input.copyTo(it) } }
            count++
        }
        return count
    }
    ZipInputStream(openStream(url)).use { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            if (entry.isDirectory) continue
            val name = entry.name.substringAfterLast('/')
            if (name.isEmpty()) continue
            File(dir, name).outputStream().use { zip.copyTo(it) }
            count++
        }
    }
    return count
}

/** A fresh folder p<millis> under the imported folder; the number grows until the name is free. */
private fun newLandscapeDir(): File {
    val parent = LandscapeTasks.importedDir()
    var stamp = Clock.nowMillis()
    while (true) {
        val dir = File(parent, "p$stamp")
        if (dir.mkdir()) return dir
        stamp++
    }
}

/**
 * Copies one landscape into a new folder of its own (on a background thread), reads its manifest
 * there and puts its info into the catalogue. On failure the folder is removed again.
 */
private class RestoreLandscapeTask(private val url: String) : ResultTask() {
    private var dir: File? = null
    private var manifestTask: LandscapeManifestDiskLoadTask? = null

    override val defaultChildMode: String
        get() = SUCCESSIVE

    override fun doInit() {
        val dir = newLandscapeDir()
        this.dir = dir
        val copyTask = object : CoroutineResultTask<Int>() {
            private var count = 0

            override fun doRun() {
                count = copyLandscape(url, dir)
                if (count == 0) throw IOException("no landscape files in $url")
            }

            override fun getResult(): Int = count
        }
        add(copyTask)
        val manifestTask = LandscapeManifestDiskLoadTask("file://" + dir.path)
        this.manifestTask = manifestTask
        add(manifestTask)
    }

    override fun doFinish(e: TaskEvent) {
        val dir = this.dir ?: return
        val manifest = manifestTask?.result
        if (error != null || isCancelled || manifest == null) {
            Logger.warn("RestoreLandscapeTask, can't restore $url, error=$error")
            dir.deleteRecursively()
            return
        }
        val id = "file://" + dir.path
        val info = LandscapeInfo(id)
        info.manifest = manifest
        info.localPath = dir.path
        LandscapeInfoCollection.put(info)
        result = id
    }
}

/**
 * Restores the landscapes of a backup folder one after another: .yla archives and landscape
 * folders, in its "author" and "recent" folders or at its top.
 */
private class ImportLandscapesTask(private val url: String) : ResultTask() {
    private val authorTasks = ArrayList<ResultTask>()
    private val recentTasks = ArrayList<ResultTask>()

    override val defaultChildMode: String
        get() = SUCCESSIVE

    override fun doInit() {
        // The folder is listed on a background thread; the restores are added once it is known.
        val scan = object : CoroutineResultTask<List<Pair<String, Boolean>>>() {
            private val found = ArrayList<Pair<String, Boolean>>()

            override fun doRun() {
                if (!isFolder(url)) throw IOException("not a folder: $url")
                for (entry in listEntries(url)) {
                    when {
                        entry.isDirectory && entry.name == "author" -> addLandscapesOf(entry.url, true)
                        entry.isDirectory && entry.name == "recent" -> addLandscapesOf(entry.url, false)
                        isLandscape(entry) -> found.add(entry.url to false)
                    }
                }
            }

            private fun addLandscapesOf(folderUrl: String, isAuthor: Boolean) {
                for (entry in listEntries(folderUrl)) {
                    if (isLandscape(entry)) found.add(entry.url to isAuthor)
                }
            }

            override fun getResult(): List<Pair<String, Boolean>> = found
        }
        scan.onFinishCallback = Task.Callback {
            if (scan.isSuccess) {
                for ((entryUrl, isAuthor) in scan.getResult()) addRestore(entryUrl, if (isAuthor) authorTasks else recentTasks)
            }
        }
        add(scan)
    }

    /** An archive (.yla) or a folder; other files are not landscapes. */
    private fun isLandscape(entry: Entry) = entry.isDirectory || entry.name.endsWith(".yla")

    private fun addRestore(entryUrl: String, tasks: ArrayList<ResultTask>) {
        val task = LandscapeTasks.createRestoreTask(entryUrl)
        tasks.add(task)
        add(task, true)
    }

    override fun doFinish(e: TaskEvent) {
        if (isCancelled) return
        val author = authorTasks.mapNotNull { it.result as String? }
        val recent = recentTasks.mapNotNull { it.result as String? }
        result = RestoreResult(author, recent)
    }
}
