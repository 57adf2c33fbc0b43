package app.download

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** App-wide events: each network download as it starts (its key is the URL, source its kind). */
object AppEventHub {
    private val downloadEvents = Signal<DownloadEvent>()

    @JvmStatic
    fun getDownloadEvents(): Signal<DownloadEvent> = downloadEvents

    @JvmStatic
    fun onDownload(key: String?, source: String?) {
        downloadEvents.dispatch(DownloadEvent(key, source))
    }

    class DownloadEvent(val key: String?, val source: String?) : Event("download")
}
