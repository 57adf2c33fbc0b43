/*
 * Script that plays a MovieClipPlayer. doStart rewinds the player to its start or end depending on
 * direction, installs loopListener and enables ticking according to isPlaying(). A repeatCount of
 * -1 loops the clip. A positive count is lowered on each onFrame callback while running and calls
 * finish() at zero; with the default 1, the first callback finishes. Cancel and finish both stop
 * ticking and detach the listener.
 */
package app.ui

import core.Logger
import rs.lib.mp.pixi.MovieClipPlayer
import script.YachtMover

class TrackScript(private val track: MovieClipPlayer) : YachtMover() {
   @JvmField
   var listener: MovieClipPlayer.PlayerListener? = null
   private var repeatCount: Int
   private val loopListener: MovieClipPlayer.PlayerListener = object : MovieClipPlayer.PlayerListener {
      override fun onFrame(player: MovieClipPlayer) {
         listener?.onFrame(player)
         if (isRunning) {
            if (repeatCount == -1) {
               // In loop mode the ticker is re-synced with isPlaying() on each callback.
               player.setTickerEnabled(isPlaying())
            } else {
               repeatCount -=1
               if (repeatCount == 0) {
                  finish()
               }
            }
         }
      }
   }

   init {
      this.repeatCount = 1
   }

   override fun doCancel() {
      this.track.setTickerEnabled(false)
      this.track.listener = null
   }

   override fun doFinish() {
      this.track.setTickerEnabled(false)
      this.track.listener = null
   }

   override fun doPlay(playing: Boolean) {
      if (isRunning) {
         track.setTickerEnabled(playing)
      }
   }

   override fun doStart() {
      if (this.track.isForward()) {
         this.track.gotoStart()
      } else {
         this.track.gotoEnd()
      }

      this.track.listener = this.loopListener
      if (this.repeatCount == -1) {
         this.track.setLoop(true)
      }

      this.track.setTickerEnabled(isPlaying())
   }

   fun setRepeatCount(v: Int) {
      // Zero is rejected with a warning and the previous count is kept.
      if (v == 0) {
         Logger.warn("TrackScript.repeatCount(), unexpected repeatCount, n=$v")
      } else {
         this.repeatCount = v
      }
   }
}
