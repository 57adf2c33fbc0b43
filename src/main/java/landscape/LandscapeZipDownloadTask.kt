package landscape

import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.ZipDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

/**
 * Downloads a landscape's <fileName>_<variant>.zip from the app data server and unpacks it into
 * appdata/landscape/<landscape folder>/<fileName>_<variant>; the landscape gives the server
 * folder and the local one. Once the files are there, [initLoading] adds the work that reads them.
 */
open class LandscapeZipDownloadTask(val landscape: LandscapeView, fileName: String, variant: Int) :
    ZipDownloadTask(fileName, variant, serverDirUrl(landscape), localDirPath(landscape)) {

    /** The folder the zip was unpacked into; valid once the download has succeeded. */
    val dir: LocalFile
        get() = targetDir

    /** The name that the unpacked files share, before their extension (e.g. "winter.png"). */
    val folderName: String
        get() = fileName

    override fun onDownloadSuccess() {
        initLoading()
    }

    /**
     * Called when the files are in [dir]; a subclass adds here the tasks that load them.
     */
    protected open fun initLoading() {
    }

    companion object {
        private fun landscapePath(landscape: LandscapeView): String =
            AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)

        private fun serverDirUrl(landscape: LandscapeView): String =
            AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath(landscape)

        private fun localDirPath(landscape: LandscapeView): String =
            "appdata/landscape/" + landscapePath(landscape)
    }
}
