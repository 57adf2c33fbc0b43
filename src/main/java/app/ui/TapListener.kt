/*
 * Turns motion events on one display container into taps. attach registers motionListener on the
 * container's onMotion. A press (action 0) followed by a release (action 1), with no drag move
 * (action 2 where isDrag()) in between, calls the handler's onTap. Every motion event is marked
 * consumed; consumeEvents only changes the tap release. detach unregisters the listener.
 */
package app.ui

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent

class TapListener {
   private lateinit var dob: DisplayContainer
   private lateinit var handler: TapHandler
   private var pendingPoint: Point2? = null
   /**
    * Reset on each press, so a drag in one gesture does not block the next tap.
    */
   private var moved: Boolean = false
   private var attached: Boolean = false
   @JvmField
   var consumeEvents: Boolean = true
   private val motionListener = object : EventListener<RsMotionEvent> {
      override fun onEvent(value: RsMotionEvent) {
         handleMotion(value as RsMotionEvent)
      }
   }

   private fun dispatchToHandler(e: RsMotionEvent) {
      this.handler.onTap(e)
   }

   private fun handleMotion(e: RsMotionEvent) {
      // Set for every action, including ones the listener ignores.
      e.consumed = true
      when (e.action) {
         0 -> {
            this.pendingPoint = Point2(e.x, e.y)
            this.moved = false
         }
         1 -> {
            this.pendingPoint = null
            // A release with no earlier press also counts as a tap, because moved starts false.
            if (!this.moved) {
               // With consumeEvents cleared, the tap release is left unconsumed before the handler
               // sees it.
               if (!this.consumeEvents) {
                  e.consumed = false
               }

               this.dispatchToHandler(e)
            }
         }
         2 -> {
            if (e.isDrag()) {
               this.moved = true
            }
         }
      }
   }

   /**
    * Both dob and handler must be set here before any event or detach uses them.
    */
   fun attach(dob: DisplayContainer, handler: TapListener.TapHandler) {
      this.dob = dob
      dob.onMotion.add(this.motionListener)
      this.handler = handler
      this.attached = true
   }

   fun isAttached(): Boolean {
      return this.attached
   }

   /**
    * Throws if attach was never called. attached is reset afterwards, so a second detach throws.
    */
   fun detach() {
      if (!this.attached) {
         throw RuntimeException("TapListener is not added yet")
      } else {
         this.dob.onMotion.remove(this.motionListener)
         this.attached = false
      }
   }

   abstract class TapHandler {
      abstract fun onTap(event: RsMotionEvent)
   }
}
