/*
 * Downloads a versioned zip and unpacks it into a directory named fileName_version, unless a
 * complete copy already exists locally or in a fallback directory. The outer task wraps a
 * FileDownloadTask built with DownloadTask as its builder. checkExisting chooses targetDir, and
 * onDownloadTaskFinish copies the archive into it and purges other versions. On success,
 * onDownloadSuccess runs. fileNames, when set, lists the files a directory must hold to count as
 * complete.
 */
package rs.lib.mp.file

import config.AppConfig
import core.Logger
import crash.CrashReporter
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

open class ZipDownloadTask(
    val fileName: String,
    private val version: Int,
    serverDirUrl: String,
    localDirPath: String
) : Task() {

  private var manual: Boolean = false
  var fileNames: List<String>? = null
  /**
   * The manual flag is copied while this task is built, and setManual passes later changes on to
   * the download task.
   */
  private val downloadTask: FileDownloadTask = run {
      val httpClient = HttpClientProvider
      // Example: fileName trees and version 3 request serverDirUrl followed by /trees_3.zip, with
      // LocalFile(downloadDirPath, localDirPath) as the local location.
      FileDownloadTask(
          "$serverDirUrl/${fileName}_$version.zip",
          LocalFile(httpClient.downloadDirPath(), localDirPath)
      ).apply {
          manual = this@ZipDownloadTask.manual
          setBuilder { DownloadTask() }
          httpClient.extraDirPath()?.let {
              extraLoadDir = LocalFile(it, localDirPath)
          }
          // onDownloadSuccess runs only when the download task reports success.
          setOnFinishCallbackFun {
              if (isSuccess) {
                  onDownloadSuccess()
              }
          }
      }
  }

  val targetDir: LocalFile
      get() {
          // Valid only after checkExisting has set the lateinit targetDir; the cast throws if
          // masterTask is not a DownloadTask.
          return (downloadTask.masterTask as DownloadTask).targetDir
      }

  init {
      setName("ZipDownloadTask()")
      TaskManager.current()?.let { add(it, false, "successive") }
      add(downloadTask)
  }

  fun setManual(manual: Boolean) {
      this.manual = manual
      downloadTask.manual = manual
  }

  override fun doStart() {
      TaskManager.register(this)
      super.doStart()
  }


  /**
   * Called when the download task finishes successfully.
   * Subclasses may override this.
   */
  protected open fun onDownloadSuccess() {
  }


  private inner class DownloadTask : ZipTaskBase() {

      lateinit var targetDir: LocalFile

      /**
       * Deletes each rootDir entry named fileName_N whose N differs from version. Example with
       * trees and version 3: trees_2 is deleted, trees_3 is kept, and trees_3.zip is logged to
       * CrashReporter and skipped, since 3.zip is not an integer.
       */
      private fun purgeOldVersions() {
          val files = rootDir.list() ?: return
          for (p in files) {
              val name = p.name
              Logger.info("file: ${p.name}")
              if (name.indexOf(fileName) != 0) continue
              val versionIndexString = name.substring(fileName.length + 1)
              var fileVersion = 0
              try {
                  fileVersion = versionIndexString.toInt()
              }
              catch(e: NumberFormatException) {
                  CrashReporter.logException(IllegalStateException("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString"))
                  continue
              }
              if (version != fileVersion) {
                  Logger.info("old version file detected, name=$name, purging...")
                  p.delete()
              }
          }
      }

      /**
       * Deletes the downloaded zip and the fileName_version directory under rootDir, then finishes
       * with a translated load error; resultFile must be non-null.
       */
      private fun failUnzip(errorMessage: String, message: String) {
          Logger.warn(
              "SpriteTreeServerLoadTask.unzipFiles(), $errorMessage, zipUrl=$resultFile, $message"
          )
          checkNotNull(resultFile).delete()
          val p = LocalFile(rootDir.path, "${fileName}_$version")
          if (p.exists()) {
              p.delete()
          }
          errorFinish(RsError("error", AppConfig.translate("Landscape load error")))
      }

      private fun checkVersions() {
         purgeOldVersions()
      }

      /**
       * Example: with fileNames [a.png, b.png] and only a.png present, 1 of 2 is found, so the
       * directory counts as incomplete.
       */
      private fun allFilesIn(dir: LocalFile): Boolean {
          // null means skip checking
          val fileNames = fileNames ?: return true
          val numFiles = fileNames.count { LocalFile(dir.path, it).exists() }
          return numFiles == fileNames.size
      }

      private fun copyToTarget(p: LocalFile) {
          var countFiles = 0
          var failed = false
          // The callback returns each entry name unchanged, or null once a failure is recorded; a
          // name that already exists in targetDir fails the whole unzip.
          val error = FileOps.copyToTarget(p, targetDir, { n ->
              if (failed) return@copyToTarget null
              if (LocalFile(targetDir.path, n).exists()) {
                  failed = true
                  failUnzip("file already exists", "outFileName=$n")
                  return@copyToTarget null
              }
              ++countFiles
              n
          })
          if (failed) return
          if (error != null) {
              failUnzip(checkNotNull(error.message), checkNotNull(error.internalDetails))
              return
          }
          val children = checkNotNull(targetDir.list())
          check(children.size == countFiles)
          // The zip is deleted and other versions are purged only after the entry count matches
          // what is in targetDir.
          p.delete()
          checkVersions()
      }

      override fun checkExisting(): Boolean {
          val dirName = "${fileName}_$version"
          // Example: trees and version 3 give rootDir/trees_3. A complete, non-empty directory
          // there is used as is, while an empty one is reported to CrashReporter and then treated
          // as missing.
          targetDir = LocalFile(rootDir.path, dirName)
          if (targetDir.exists()) {
              val children = targetDir.list() ?: error("Required value was null.")
              if (children.isNotEmpty()) {
                  if (allFilesIn(targetDir)) return true
              } else {
                  CrashReporter.setKey("fileName", dirName)
                  CrashReporter.logException(IllegalStateException("empty dir"))
              }
          }
          val fallbackDir = fallbackDir()
          // With no fallback directory, the primary targetDir is checked again; a complete
          // fallback copy becomes targetDir.
          val fallbackTargetDir = if (fallbackDir != null) LocalFile(fallbackDir.path, dirName) else targetDir
          if (fallbackTargetDir.exists()) {
              if (allFilesIn(fallbackTargetDir)) {
                  targetDir = fallbackTargetDir
                  return true
              }
          }
          return false
      }

      override fun onDownloadTaskFinish() {
          // Relies on checkExisting having set targetDir, which is created here if missing before
          // the zip is copied in.
          val zipFile = resultFile ?: error("Required value was null.")
          Logger.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipFile")
          if (!targetDir.exists()) {
              targetDir.mkdirs()
          }
          copyToTarget(zipFile)
      }

  }

}
