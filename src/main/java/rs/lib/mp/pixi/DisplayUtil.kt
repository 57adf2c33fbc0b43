package rs.lib.mp.pixi

import app.ui.SizedDisplayObject
import scene.CachedLayoutObject
import core.Logger
import rs.lib.mp.gl.actor.ActorObject
import device.DeviceProfile

object DisplayUtil {
	private fun accumulateBounds(o: DisplayObject, p: Point2) {
		// Takes the largest width and height in the tree, not a union of rectangles: child x, y,
		// pivot and scale are ignored, and only SizedObject instances count.
		p.x = p.x.coerceAtLeast(getWidth2(o))
		p.y = p.y.coerceAtLeast(getHeight2(o))
		// Only containers are descended into; a sized leaf adds just its own size.
		if (o !is DisplayContainer) return
		var i = 0
		val n = o.children.size
		while (i < n) {
			val c = o.children[i]
			// Hidden children and their whole subtrees are left out of the measurement.
			if (!c.isVisible) {
				i++
				continue
			}
			accumulateBounds(c, p)
			i++
		}
	}

	private fun describeRecursive(o: DisplayObject, indent: String, level: Float): String {
		var text = indent
		if (!o.isVisible) text += "[INVISIBLE]"
		var name: String? = o.name
		if (o is MovieClip) text += "[MovieClip] "
		if (name == null) name = o::class.simpleName
		try {
			text += name + ", x=" + o.x + ", y=" + o.y
		} catch (e: RuntimeException) {
			val x = o.x
			val y = o.y
			Logger.log(e.toString() + " o.x=" + x + ", o.y=" + y + ", name=" + name)
		}
		if (o is Bitmap2) {
			text += ", width=" + o.width + ", height=" + o.height
		} else if (o is SizedObject) {
			text += ", width=" + o.width + ", height=" + o.height
		}
		if ((o.pivotX != 0f) || (o.pivotY != 0f)) text += ", pivotX=" + o.pivotX + ", pivotY=" + o.pivotY
		// Rotation is kept in radians and printed in degrees.
		if (!o.rotation.isNaN() && (o.rotation != 0f)) text += ", angle=" + o.rotation * 180 / Math.PI
		if (o is ActorObject) text += ", actor.z=" + o.worldZ
		if (!o.pseudoZ.isNaN()) text += ", pseudoZ=" + o.pseudoZ
		if (o is SizedDisplayObject) text += ", size: " + o.width + ", " + o.height
		if (o is MovieClip) text += ", currentFrame=" + o.currentFrame + ", numFrames=" + o.frameCount
		if (o.alpha != 1f) text += ", alpha=" + o.alpha
		val scaleX = o.scaleX
		val scaleY = o.scaleY
		if (scaleX != 1f || scaleY != 1f) text += "\n" + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY

		text += "\n"
		if (o is DisplayContainer) {
			val c = o
			val n = c.children.size
			for (i in 0 until n) {
				text += describeRecursive(c.children[i], indent + "  ", 1 + level)
			}
		}
		return text
	}

	@JvmStatic
	fun applyColorTransform(o: DisplayObject?, matrix: FloatArray?) {
		if (matrix == null) return
		// A Bitmap2 takes the matrix as its colorTransform; this stops the walk, since
		// the Bitmap2 branch is checked before the container branch.
		if (o is Bitmap2) {
			o.colorTransform = matrix
			return
		}
		if (o !is DisplayContainer) return
		var i = 0
		val n = o.children.size
		while (i < n) {
			val c = o.getChildAt(i)
			// Invisible children, and everything below them, keep their current color transform.
			if (!c.isVisible) {
				i++
				continue
			}
			applyColorTransform(c, matrix)
			i++
		}
	}

	/**
	 * Resets the point and fills it with the largest width and height
	 * found in the visible subtree of the display object.
	 * @param dob DisplayObject
	 * @param outPoint receives the measured size
	 */
	/** The measured height of the object's content (see measureBounds). */
	@JvmStatic
	fun getHeight(dob: DisplayObject): Float {
		val p = Point2()
		measureBounds(dob, p)
		return p.y
	}

	@JvmStatic
	fun measureBounds(dob: DisplayObject, outPoint: Point2) {
		// Clears the point first, so values left from an earlier call never carry over.
		outPoint.x = 0f
		outPoint.y = 0f
		accumulateBounds(dob, outPoint)
	}

	/** The size of the object's content into [outPoint] (as measureBounds). */
	@JvmStatic
	fun measure(dob: DisplayObject, outPoint: Point2) = measureBounds(dob, outPoint)

	@JvmStatic
	fun nest(parent: DisplayContainer?, dob: DisplayObject?, isNest: Boolean) {
		nestAt(parent, dob, isNest)
	}

	@JvmStatic
	fun nestAt(parent: DisplayContainer?, dob: DisplayObject?, isNest: Boolean, index: Int = -1) {
		if (dob == null) return
		if (parent == null) {
			Logger.log("UiUtil.nest(), parent is null")
			return
		}
		val isNested = dob.parent != null
		// Decides only from whether dob has any parent, not whether that parent is the given one,
		// so a child of another container is neither added here nor removed from it.
		if (isNest == isNested) return
		if (isNest) {
			// An index of -1 means append; any other value is passed to addChildAt as is.
			if (index == -1) {
				parent.addChild(dob)
			} else {
				parent.addChildAt(dob, index)
			}
		} else {
			parent.removeChild(dob)
		}
	}

	/**
	 * Copies only type, name, position, pivot and the child tree; alpha, scale, rotation and
	 * visibility keep the new object's defaults. Any other leaf type throws.
	 */
	fun cloneDisplay(dob: DisplayObject): DisplayObject {
		val clone: DisplayObject
		var containerClone: DisplayContainer? = null
		if (dob is MovieClip) {
			// A MovieClip is rebuilt from its sub-textures only, so its current frame is not
			// copied.
			clone = MovieClip(dob.subTextures)
		} else if (dob is Bitmap2) {
			val clone2 = Bitmap2(dob.region)
			clone2.setSize(dob.width, dob.height)
			clone = clone2
		} else if (dob is DisplayContainer) {
			containerClone = DisplayContainer()
			clone = containerClone
		} else {
			throw IllegalStateException("DisplayUtil.clone() unexpected dob type")
		}
		clone.name = dob.name
		clone.x = dob.x
		clone.y = dob.y
		clone.pivotX = dob.pivotX
		clone.pivotY = dob.pivotY
		val containerSource = dob as? DisplayContainer
		if (containerSource != null && containerClone != null) {
			for (i in 0 until containerSource.children.size) {
				val sourceChild = containerSource.children.get(i)
				val cloneChild = cloneDisplay(sourceChild)
				containerClone.addChild(cloneChild)
			}
		}
		return clone
	}

	/**
	 * Get bounds of DisplayObject, supporting SizedObject's.
	 * Instead of returning 0-sized rect, returns a rect of at least 30x30 density units,
	 * centered on the measured size.
	 * @param dob Any DisplayObject
	 * @return Guess bounds rectangle
	 */
	/** The size of [dob]'s content into [out] (see measureBounds); returns [out]. */
	fun getBounds(dob: DisplayObject, out: Point2): Point2 {
		measureBounds(dob, out)
		return out
	}

	fun getBounds(dob: DisplayObject): Rect2 {
		val p = Point2()
		measureBounds(dob, p)
		// find rect size
		val defaultSize = 30f * DeviceProfile.density()
		val w = p.x.coerceAtLeast(defaultSize)
		val h = p.y.coerceAtLeast(defaultSize)
		// Centres the box on the measured size, so a small object gets negative x/y. Example:
		// density 2, measured 20x100 gives w=60, h=100 and the rect (-20, 0, 60, 100).
		return Rect2((p.x / 2) - (w / 2), (p.y / 2) - (h / 2), w, h)
	}

	/**
	 * The path is split on "/" one segment at a time, e.g. "a/b/c" looks up "a", then "b/c" inside
	 * it. A missing segment or a non-container gives null.
	 */
	fun getChildByPath(parent: DisplayObject?, path: String): DisplayObject? {
		if (parent !is DisplayContainer) return null
		var path = path
		var remainder: String? = null
		var i = path.indexOf("/")
		if (i != -1) {
			// has remainder
			val head = path.substring(0, i)
			remainder = path.substring(i + 1)
			path = head
		}
		val target = parent.getChildByNameOrNull(path)
		if (remainder == null) return target
		return getChildByPath(target, remainder)
	}

	fun requireBitmap(
		parent: DisplayObject,
		path: String
	): Bitmap2 {
		// Throws IllegalStateException when the path is not found or leads to something other than
		// a Bitmap2.
		return checkNotNull(findBitmap(parent, path))
	}

	fun findBitmap(parent: DisplayObject, path: String): Bitmap2? {
		val c = getChildByPath(parent, path)
		return c as? Bitmap2?
	}

	fun describe(o: DisplayObject): String {
		return describeRecursive(o, "", 1f)
	}

	/**
	 * If display object is a CachedLayoutObject, returns its layout value
	 * @param dob DisplayObject
	 * @return Layout value
	 */
	fun getLayoutValue(dob: DisplayObject): Float {
		if (dob is CachedLayoutObject) {
			return (dob as CachedLayoutObject).layoutValue
		}
		return 0f
	}

	/**
	 * If display is sized, returns its width
	 * @param dob DisplayObject
	 * @return Width
	 */
	fun getWidth2(dob: DisplayObject): Float {
		if (dob is SizedObject) {
			return (dob as SizedObject).width
		}
		return 0f
	}

	/**
	 * If display object is sized, returns its height
	 * @param dob DisplayObject
	 * @return Height
	 */
	fun getHeight2(dob: DisplayObject): Float {
		if (dob is SizedObject) {
			return (dob as SizedObject).height
		}
		return 0f
	}

	fun invalidate(dob: DisplayObject) {
		if (dob is CachedLayoutObject) {
			(dob as CachedLayoutObject).invalidate()
		}
	}

	/**
	 * Walks up the parent chain from dob, so an object counts as its own descendant. A null dob
	 * gives false.
	 */
	fun isDescendantOf(container: DisplayObject, dob: DisplayObject?): Boolean {
		var c = dob
		while (c != null) {
			if (c === container) return true
			c = c.parent
		}
		return false
	}

	/**
	 * If display is sized, sets its height
	 * @param f Height
	 * @param dob DisplayObject
	 */
	fun setHeight2(dob: DisplayObject, f: Float) {
		if (dob is SizedObject) {
			(dob as SizedObject).height = f
		}
	}

	fun setBounds(dob: DisplayObject, x: Int, y: Int, w: Int, h: Int) {
		dob.x = x.toFloat()
		dob.y = y.toFloat()
		setSize(dob, w.toFloat(), h.toFloat())
	}

	/**
	 * Puts child into container (at the end) when nest is true, else takes it out; nothing
	 * happens when it already is where it should be.
	 */
	fun nestAtDefault(container: DisplayContainer, child: DisplayObject, nest: Boolean) {
		if (nest) {
			if (child.parent !== container) container.addChild(child)
		} else if (child.parent === container) {
			container.removeChild(child)
		}
	}

	fun setSize(dob: DisplayObject?, w: Float, h: Float) {
		if (dob == null) return
		if (dob is SizedObject) {
			(dob as SizedObject).setSize(w, h)
		}
	}

	/**
	 * If dob is sized, sets its width
	 * @param dob DisplayObject
	 * @param f Width
	 */
	fun setWidth2(dob: DisplayObject, f: Float) {
		if (dob is SizedObject) {
			(dob as SizedObject).width = f
		}
	}

}
