package audio

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.SoundPool
import core.ContextHolder
import core.Logger

/**
 * The sound manager: resolves sound names to files under the assets' "sound/" folder, owns the
 * SoundPool that short pooled sounds play through, and holds the master volume every sound rule
 * multiplies in.
 */
open class Metrics(private val context: Context? = null) {

    companion object {
        /** Folder in the assets that sound names are relative to. */
        const val ROOT = "sound/"

        private var volume = 1f

        /** Master volume 0..1, multiplied into every sound's own loudness. */
        @JvmStatic
        fun getVolume(): Float = volume

        /** The master volume (0..1), as the scene sounds scale by it. */
        @JvmStatic
        val scale: Float
            get() = volume

        /** The master volume (0..1), under the name the actors' sounds read. */
        @JvmStatic
        val scaleFactor: Float
            get() = volume

        @JvmStatic
        fun volume(): Float = volume

        /** The app's sound manager for sounds that belong to no landscape. */
        @JvmStatic
        val instance: Metrics by lazy { Metrics() }

        @JvmStatic
        fun setVolume(value: Float) {
            volume = value.coerceIn(0f, 1f)
        }

        /** "yolib/dog-01" -> "sound/yolib/dog-01.ogg"; a name with an extension keeps it. */
        @JvmStatic
        fun resolvePath(name: String): String {
            val fileName = name.substringAfterLast('/')
            return if (fileName.contains('.')) ROOT + name else "$ROOT$name.ogg"
        }
    }

    /** The master volume (0..1), read and set through a manager. */
    var volume: Float
        @JvmName("volumeValue") get() = getVolume()
        @JvmName("assignVolume") set(value) = setVolume(value)

    private var soundPool: SoundPool? = null
    private val soundIds = HashMap<String, Int>()
    /** The pooled sounds that finished loading; a play of another waits in [pendingPlays]. */
    private val loadedIds = HashSet<Int>()
    private val pendingPlays = HashMap<Int, () -> Unit>()
    var isDisposed = false
        private set

    /** Sets the volume of the app's sounds (the window's sound manager). */
    @JvmName("setManagerVolume")
    fun setVolume(value: Float) = Companion.setVolume(value)

    fun getContext(): Context = context ?: ContextHolder.getContext()

    /** The factor sounds are scaled by: the master volume. */
    fun soundFactor(): Float = volume

    /** Opens the asset a sound name stands for, or null (with a warning) when it is missing. */
    fun openFd(name: String): AssetFileDescriptor? {
        val path = resolvePath(name)
        return try {
            getContext().assets.openFd(path)
        } catch (e: Exception) {
            Logger.warn("Metrics.openFd() sound not found: $path")
            null
        }
    }

    /** Closes a sound file; a host that can't close it (no file behind it) only gets a warning. */
    fun closeQuietly(fd: AssetFileDescriptor) {
        try {
            fd.close()
        } catch (e: Exception) {
            Logger.warn("Metrics.closeQuietly() ${e.message}")
        }
    }

    private fun requirePool(): SoundPool {
        var pool = soundPool
        if (pool == null) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            pool = SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attributes).build()
            // a sample loads in the background: a play asked for before it is ready starts now
            pool.setOnLoadCompleteListener { _, id, status ->
                val play = synchronized(pendingPlays) {
                    if (status == 0) loadedIds.add(id)
                    pendingPlays.remove(id)
                }
                if (status == 0) play?.invoke()
            }
            soundPool = pool
        }
        return pool!!
    }

    /** Loads a short sound into the pool once; later calls return the same id, 0 when missing. */
    fun loadPooled(name: String): Int {
        soundIds[name]?.let { return it }
        val fd = openFd(name) ?: return 0
        val id = try {
            requirePool().load(fd, 1)
        } finally {
            closeQuietly(fd)
        }
        soundIds[name] = id
        return id
    }

    /**
     * Plays a pooled sound at the given channel volumes; repeatCount extra plays follow the first
     * (SoundPool's loop count). Returns the stream id, 0 when nothing plays yet: a sound still
     * loading plays once it has loaded.
     */
    open fun playPooled(name: String, left: Float, right: Float, repeatCount: Int): Int {
        if (isDisposed) return 0
        val id = loadPooled(name)
        if (id == 0) return 0
        synchronized(pendingPlays) {
            if (id !in loadedIds) {
                pendingPlays[id] = { requirePool().play(id, left, right, 1, repeatCount, 1f) }
                return 0
            }
        }
        return requirePool().play(id, left, right, 1, repeatCount, 1f)
    }

    private var eventPlayer: SpriteRenderer? = null

    /** Plays the one-off sounds of events (kicks, cheers); null once disposed. */
    fun getEventPlayer(): SpriteRenderer? {
        if (isDisposed) return null
        return eventPlayer ?: SpriteRenderer(this).also { eventPlayer = it }
    }

    fun setStreamsPaused(paused: Boolean) {
        val pool = soundPool ?: return
        if (paused) pool.autoPause() else pool.autoResume()
    }

    fun dispose() {
        isDisposed = true
        soundPool?.release()
        soundPool = null
        soundIds.clear()
        loadedIds.clear()
        pendingPlays.clear()
    }
}
