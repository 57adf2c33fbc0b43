/*
 * Inserts a display object into a target container, just before the `before` child when that child
 * is present, and otherwise at the end.
 */
package app.ui

import collections.ListUtils
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class ChildInserter(private val target: DisplayContainer, private val before: DisplayObject? = null) {
   fun insertBox(dob: DisplayObject) {
      val i = if (this.before != null) ListUtils.indexOf(
         this.target.children, this.before
      ) else -1
      // -1 covers both no reference and a reference not found among the children.
      if (i == -1) {
         this.target.addChild(dob)
      } else {
         this.target.addChildAt(dob, i)
      }
   }

   fun insert(dob: DisplayObject) = insertBox(dob)
}
