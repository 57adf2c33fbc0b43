/*
 * Holds MovieClipPlayer tracks keyed by name and shows at most one of them: the selected track's
 * movieClip is the only clip this container adds as a child. Constructor clips are wrapped in
 * players and added by name. selectTrackByName stops the old track's ticker and swaps the visible
 * clip. clearTracks disposes every player and runs before the children are disposed.
 */
package app.ui

import core.Logger
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

class TrackStack(clips: Array<MovieClip>) : DisplayContainer() {
   private val tracks: HashMap<String, MovieClipPlayer> = HashMap()
   private var selectedName: String? = null

   init {
      addTracks(clips)
   }

   private fun addTracks(clips: Array<MovieClip>) {
      for (mc in clips) {
         addTrack(MovieClipPlayer(mc))
      }
   }

   override fun doBeforeChildrenDispose() {
      clearTracks()
   }

   fun addTrack(track: MovieClipPlayer) {
      val name = track.name
      // Nameless tracks are skipped with a warning; for duplicate names the first track added
      // wins.
      if (name == null) {
         Logger.warn("TrackStack.add(), name missing, track.mc=" + track.movieClip)
      } else if (tracks[name] != null) {
         Logger.warn("TrackStack.add(), track is already added, name=$name")
      } else {
         tracks[name] = track
         // A name already selected but missing from the map gets its clip shown as soon as a track
         // with that name is added.
         if (this.selectedName == name) {
            this.addChild(track.movieClip)
         }
      }
   }

   fun getSelectedTrack(): MovieClipPlayer? {
      val selectedName = selectedName
      return if (selectedName == null) null else tracks[selectedName]
   }

   fun getTrack(name: String): MovieClipPlayer {
      val result = findTrack(name)
      // Unlike findTrack, throws IllegalStateException when no track has the name.
      return result ?: error("Required value was null.")
   }

   fun findTrack(name: String): MovieClipPlayer? {
      return tracks[name]
   }

   fun clearTracks() {
      // Takes the selected clip off the display before its player is disposed.
      val selectedTrack = getSelectedTrack()
      if (selectedTrack != null) {
         this.removeChild(selectedTrack.movieClip)
      }

      // Disposal must run on each clip's thread. The first track off it throws, leaving the map
      // uncleared. selectedName is reset after clearing.
      for (name in tracks.keys) {
         val track = tracks[name]
         if (track != null) {
            if (!track.movieClip.threadController.isCurrentThread()) {
               throw IllegalStateException("not an mc thread")
            }

            track.dispose()
         }
      }
      tracks.clear()
      selectedName = null
   }

   fun selectTrack(track: MovieClipPlayer) {
      selectTrackByName(track.name)
   }

   /**
    * Same name returns the current track and throws when neither has one. When switching, the old
    * track must exist, its ticker is stopped and its clip removed. The new name is stored before
    * lookup, so a missing name leaves it selected with no clip shown. The new track's ticker is
    * not enabled here.
    */
   fun selectTrackByName(name: String?): MovieClipPlayer {
      if (this.isDisposed) {
         throw IllegalStateException("Disposed")
      } else if (this.selectedName == name) {
         return selectedName?.let { tracks[it] } ?: error("Required value was null.")
      } else if (this.selectedName != null) {
         val track = this.selectedName?.let { tracks[it] }
         if (track == null) {
            throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=${this.selectedName}")
         } else {
            track.setTickerEnabled(false)
            this.removeChild(track.movieClip)
            this.selectedName = name
            if (name == null) {
               throw IllegalStateException("name is null")
            } else {
               val newTrack = tracks[name] ?: throw IllegalStateException("track not found, name=${this.selectedName}")
               this.addChild(newTrack.movieClip)
               return newTrack
            }
         }
      } else {
         this.selectedName = name
         if (name == null) {
            throw IllegalStateException("name is null")
         } else {
            val track = tracks[name] ?: throw IllegalStateException("track not found, name=${this.selectedName}")
            this.addChild(track.movieClip)
            return track
         }
      }
   }
}
