package rs.lib.mp.file

import java.io.FileInputStream
import java.io.IOException
import config.AppConfig
import core.ContextHolder as AppContextHolder
import core.Logger
import rs.lib.mp.RsError

class FileLoadTask(private val path: String) : FileTaskBase() {

  override fun doRun() {
      try {
          val bytes = when {
              this.path.startsWith("assets://") -> {
                  val assetPath = this.path.substring(9)
                  val split = assetPath.split(":")
                  if (split.size == 2) {
                      FileOps.readEntry(LocalFile("assets://" + split[0]), split[1])
                  }
                  else {
                      AppContextHolder.getContext().assets.open(assetPath).use { it.readBytes() }
                  }
              }
              else -> {
                  FileInputStream(path).use { it.readBytes() }
              }
          }
          onBytesLoaded(bytes)
      } catch (e: IOException) {
          Logger.warn("File not found \"" + path + "\"")
          errorFinish(RsError("error", AppConfig.translate("Error"), "File not found \"" + path + "\""))
      }
  }

}
