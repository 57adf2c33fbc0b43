package movieclip

import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureRegion

/**
 * The animations of an animal cut from its texture atlas: frame sequences, by clip index, from
 * which each animal on the screen gets its own set of movie clips ([acquire]); [release] tells
 * that a set is no longer used.
 */
class MovieClipVectorSource(private val sequences: Array<Array<TextureRegion>>) {
    fun interface Callback {
        fun onMovieClipVectorSourceReady(source: MovieClipVectorSource?)
    }

    /** The clip sets given out and not released yet. */
    var useCount = 0
        private set
    var isDisposed = false
        private set

    fun acquire(): Array<MovieClip> {
        check(!isDisposed) { "MovieClipVectorSource.acquire(), disposed" }
        useCount++
        return Array(sequences.size) { MovieClip(sequences[it]) }
    }

    fun release() {
        check(useCount > 0) { "MovieClipVectorSource.release(), nothing acquired" }
        useCount--
    }

    fun dispose() {
        isDisposed = true
    }
}
