/*
 * Finds and creates entries in storage access framework trees through DocumentFile. The fallback
 * scan lowercases each entry name but not the requested name, so it only matches when the caller
 * passes a lowercase name. findDocumentByUrl splits a document URI's path into parent and own
 * segments, maps the parent to a landscape storage directory, and looks the child directory up
 * there.
 */
package storage

import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import core.ContextHolder
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.util.Locale

/**
 * Lookups into document trees of the storage access framework; every match is by
 * exact name first, then by a lowercased scan.
 */
object SafDirectories {
  private fun findChild(dir: DocumentFile, name: String, isDirectory: Boolean): DocumentFile? {
    dir.findFile(name)?.let {
      return it
    }
    for (item in dir.listFiles()) {
      // Comparing isFile with isDirectory skips files in a directory search and skips non-files in
      // a file search. An entry that is neither still passes a directory search.
      if (item.isFile == isDirectory) continue
      if (item.name!!.lowercase(Locale.getDefault()) == name) {
        return item
      }
    }
    return null
  }

  fun findFileByName(dir: DocumentFile, name: String): DocumentFile? {
    return findChild(dir, name, isDirectory = false)
  }

  fun findDirectoryByName(dir: DocumentFile, name: String): DocumentFile? {
    return findChild(dir, name, isDirectory = true)
  }

  fun findDocumentByUrl(urlString: String): DocumentFile? {
    val context = ContextHolder.getContext()
    val uri = Uri.parse(urlString)

    // Below API level 31 no path is resolved, so callers must handle null on those devices.
    if (Build.VERSION.SDK_INT < 31) {
      return null
    }

    val parsedPath = DocumentsContract.findDocumentPath(context.contentResolver, uri)?.path
    if (parsedPath == null) {
      return null
    }
    if (parsedPath.isEmpty()) {
      return null
    }

    // For the path ["x/y", "x/y/z"], the parent name is y and the directory name is z. A
    // single-segment path has no parent and yields null.
    val parentName = parsedPath.getOrNull(parsedPath.size - 2)?.substringAfterLast("/") ?: return null

    val dirName = parsedPath.last().substringAfterLast("/")

    // A parent name that matches no StorageDirType ends the lookup with null.
    val dirType = LandscapeStorage.StorageDirType.fromValue(parentName) ?: return null
    var dir = YoStorage.landscapeStorage.findOrCreateDir(dirType) ?: return null

    return findDirectoryByName(dir, dirName)
  }

  fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> {
    val result = mutableListOf<DocumentFile>()
    val files = dir.listFiles() ?: return result
    val suffix = ".${extension}"
    for (file in files) {
      // Only plain files count. The suffix match is case sensitive, so with extension zip a file
      // named A.ZIP is skipped.
      if (file.isDirectory || !file.isFile) continue
      if (file.name!!.endsWith(suffix)) {
        result.add(file)
      }
    }
    return result
  }

  fun findOrCreateChild(parentDir: DocumentFile, name: String): DocumentFile? {
    // The scan keeps only entries that are directories, the opposite filter of listFilesWithExtension,
    // which skips them.
    var file = parentDir.findFile(name) ?: run {
      parentDir.listFiles().firstOrNull { it.isDirectory && it.name!!.lowercase(Locale.getDefault()) == name }
    }

    // Unlike findDirectoryByName, a miss creates the directory. An exact findFile hit is returned
    // whatever its type.
    if (file == null) {
      file = parentDir.createDirectory(name)
    }

    return file
  }
}
