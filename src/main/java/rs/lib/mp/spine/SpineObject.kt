/*
 * Wraps one native Spine skeleton, addressed by handle, as a drawable GL shape. The constructor
 * asks the native loader for the skeleton, animation state and state data pointers and wraps each
 * one, and setSkeleton swaps them later. On each frame, doUpdateTransform advances the animation
 * while it is playing, and doRender draws it with the texture and the spine shader. Animation,
 * mix, attachment and colour calls go either to these wrappers or straight to the native bridge
 * with handle and renderer. doDispose frees the native skeleton and updates SpineLoadTask's
 * texture counts and cache.
 */
package rs.lib.mp.spine

import core.Logger
import platform.NativeBridge
import platform.NativeRuntime
import rs.lib.mp.pixi.GlShape
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion

class SpineObject : GlShape {
	private val nativeBridge: NativeBridge = NativeRuntime.bridge()

	/**
	 * The JvmName renames keep these accessors' JVM signatures apart from the explicit getTexture,
	 * getSkeleton, getState and setPlaying functions below.
	 */
	@get:JvmName("textureValue")
	var texture: MpTexture? = null
	var path: String
	var skeletonPaths: List<String>
	@set:JvmName("setPlayingValue")
	var isPlaying: Boolean = false
	@get:JvmName("skeletonValue")
	var skeleton: SpineSkeleton
	@get:JvmName("stateValue")
	var state: SpineAnimationState
	var stateData: SpineAnimationData
	/**
	 * Native skeleton id; -1 means none, as set for an empty path and after disposal.
	 */
	var handle: Int

	constructor(renderer: MpPixiRenderer, path: String, skeletonPaths: List<String>, atlasData: ByteArray?, skeletonData: List<ByteArray>?) {
		this.path = path
		this.skeletonPaths = skeletonPaths
		this.isUpdateEnabled = true
		// Filled by the native loader with the skeleton, state and state data pointers
		val array = longArrayOf(0L, 0L, 0L)
		this.renderer = renderer
		// An empty path skips the native loader, so the array stays all zeros and the three
		// wrappers get pointer 0 while handle is -1.
		this.handle = if (this.path == "") {
			-1
		} else {
			NativeRuntime.bridge().spine().loadSkeleton(renderer, this.path, this.skeletonPaths.toTypedArray(), atlasData, skeletonData?.toTypedArray(), array)
		}
		this.skeleton = SpineSkeleton(array[0], renderer)
		this.state = SpineAnimationState(array[1], renderer)
		this.stateData = SpineAnimationData(array[2], renderer)
	}

	/**
	 * Builds an empty object with no native skeleton.
	 */
	constructor(renderer: MpPixiRenderer) : this(renderer, "", emptyList(), null, null)

	fun getTexture(): MpTexture? = texture

	fun getSkeleton(): SpineSkeleton = skeleton

	fun getState(): SpineAnimationState = state

	fun attachSkeletonToSlot(
		slot: String,
		bone: String,
		x: Float,
		y: Float,
		scaleX: Float,
		scaleY: Float,
		rotation: Float,
		srx: Float,
		sry: Float,
		depth: Float,
		obj: SpineObject,
	) {
		// obj must have a texture. Its GL id and handle are passed so the native side can draw obj
		// inside this skeleton's slot.
		val texture = obj.texture as MpTexture
		NativeRuntime.bridge().spine().attachSkeletonToSlot(
			skeletonHandle = this.handle,
			renderer = this.renderer,
			slotName = slot,
			attachName = bone,
			x = x,
			y = y,
			scaleX = scaleX,
			scaleY = scaleY,
			rotation = rotation,
			srx = srx,
			sry = sry,
			handle = obj.handle,
			texId = texture.glId,
			depth = depth
		)
	}

	/**
	 * Passes no atlas or skeleton bytes, so the native loader works from path and skeletonPaths
	 * alone. The texture is not copied and is left for the caller to set, as copyObject does.
	 */
	fun copy(): SpineObject {
		return SpineObject(renderer, path, skeletonPaths, null, null)
	}

	/**
	 * Shares rather than duplicates: afterwards both objects hold the same handle and wrappers, so
	 * they drive one native skeleton.
	 */
	fun copyFrom(other: SpineObject) {
		this.path = other.path
		this.skeletonPaths = other.skeletonPaths
		this.isPlaying = other.isPlaying
		this.handle = other.handle
		this.texture = other.texture
		this.skeleton = other.skeleton
		this.state = other.state
		this.stateData = other.stateData
	}

	override fun doDispose() {
		// A texture that copyObject shares is disposed only by the last object that uses it.
		val texture = this.texture
		if (texture != null) {
			// The count means extra users. With two copies the count is 2: the first disposal
			// leaves 1, the second removes the entry, and the third object, finding no entry,
			// disposes the texture.
			val shares = SpineLoadTask.textureShares.remove(texture) ?: 0
			if (shares == 0) texture.dispose() else if (shares > 1) SpineLoadTask.textureShares[texture] = shares - 1
		}
		// Removing the cache entry keeps later load tasks from copying a disposed object.
		SpineLoadTask.remove(this)
		this.skeleton = SpineSkeleton(0, this.renderer)
		this.state = SpineAnimationState(0, this.renderer)
		this.stateData = SpineAnimationData(0, this.renderer)
		// Without a ready GL context the native free is skipped. Handle still becomes -1, so
		// doRender and later calls see no skeleton.
		if (renderer.isGlReady()) {
			NativeRuntime.bridge().spine().freeSkeleton(this.handle, this.renderer)
		}
		handle = -1
		super.doDispose()
	}

	override fun doInit() {
		this.shader = this.renderer.frameLoop.acquire(this.renderer, "shaders/spine.glsl")
	}

	override fun doRender(transform: FloatArray) {
		val texture = this.texture
		// Draws nothing until the texture has a GL id and the skeleton a handle, and nothing after
		// disposal.
		if (texture != null && texture.glId != -1 && handle != -1) {
			val shader = this.requireShader()
			shader.bind()
			shader.setUniformMatrix4("uMVMatrix", transform, 1)
			NativeRuntime.bridge().spine().renderSkeleton(this.handle, this.renderer, texture.glId)
		}
	}

	override fun doUpdateTransform() {
		super.doUpdateTransform()
		if (this.isPlaying) {
			// The ticker interval is in milliseconds, so 16 ms advances the animation by 0.016 s.
			this.update(this.renderer.ticker.intervalMs * 0.001f)
		}
	}

	override fun getAlpha(): Float = super.getAlpha()
	override fun setAlpha(value: Float) {
			// Clamps the value to 0..1 (1.5 becomes 1.0), then pushes the new alpha to the native
			// colour.
			super.setAlpha(Math.min(Math.max(value, 0.0f), 1.0f))
			updateColorTransform()
		}

	fun getBounds(time: Int): Rect2 {
		val array = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
		// The native call fills the four floats, which are passed to Rect2 in order; time is
		// forwarded unchanged.
		nativeBridge.spine().getBounds(this.handle, this.renderer, time, array)
		return Rect2(array[0], array[1], array[2], array[3])
	}

	override fun getColor(): Int = super.getColor()
	override fun setColor(value: Int) {
			super.setColor(value)
		}

	fun getSubTextureForSlot(slot: String): TextureRegion? {
		val arrayOfFloat = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
		// A nonzero result means the slot has an atlas region. The method returns null when the
		// slot has none or there is no texture.
		if (nativeBridge.spine().getSlotAtlasRegion(this.handle, this.renderer, slot, arrayOfFloat) != 0) {
			val tex = texture
			if (tex != null) {
				return TextureRegion(tex, Rect2(arrayOfFloat[0], arrayOfFloat[1], arrayOfFloat[2], arrayOfFloat[3]))
			}
		}
		return null
	}

	val isLoaded: Boolean
		get() = !skeleton.isNull && !state.isNull() && !stateData.isNull()

	fun logInfo() {
		Logger.info("=== SpineObject info ===")
		Logger.info("   path: $path")
		Logger.info("   handle: $handle")
		Logger.info("    skeleton ptr: 0x${skeleton.cptr.toString(16)}")
		Logger.info("       state ptr: 0x${state.cptr.toString(16)}")
		Logger.info("   stateData ptr: 0x${stateData.cptr.toString(16)}")
		Logger.info("========================")
	}

	fun setPlaying(value: Boolean) {
		isPlaying = value
	}

	fun removeSkeletonFromSlot(slot: String) {
		// Clears the slot by attaching an empty name with handle -1 and texture id 0.
		NativeRuntime.bridge().spine().attachSkeletonToSlot(this.handle, this.renderer, slot, "", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1, 0, 0.0f)
	}

	fun setAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry {
		// A queued animation follows the current one with delay 0; otherwise the track switches at
		// once.
		return if (queue) {
			this.state.addAnimation(trackIndex, name, loop, 0.0f)
		} else {
			this.state.setAnimation(trackIndex, name, loop)
		}
	}

	fun setAttachment(slot: String, attachment: String) {
		this.skeleton.setAttachment(slot, attachment)
	}

	fun setDefaultMix(duration: Float) {
		stateData.setDefaultMix(duration)
	}

	fun setEmptyAnimation(trackIndex: Int, queue: Boolean, mixDuration: Float) {
		if (queue) {
			this.state.addEmptyAnimation(trackIndex, mixDuration, 0.0f)
		} else {
			this.state.setEmptyAnimation(trackIndex, mixDuration)
		}
	}

	fun setMix(from: String, to: String, duration: Float) {
		stateData.setMix(from, to, duration)
	}

	/**
	 * ct needs at least eight values: the first four go as one array and the next four as the
	 * second.
	 */
	fun setSlotColorTransform(slot: String, ct: FloatArray, premultiplied: Boolean = false) {
		nativeBridge.spine().setColorForSlot(
			handle,
			renderer,
			slot,
			floatArrayOf(ct[0], ct[1], ct[2], ct[3]),
			floatArrayOf(ct[4], ct[5], ct[6], ct[7]),
			premultiplied
		)
	}

	fun update(deltaSeconds: Float) {
		NativeRuntime.bridge().spine().update(handle, renderer, deltaSeconds)
	}

	override fun updateColorTransform() {
		// With no colour transform, nothing is sent.
		val colorTransform = getColorTransform() ?: return
		// Element 3 is scaled by alpha, so ct[3] of 0.8 with alpha 0.5 sends 0.4.
		nativeBridge.spine().setColor(this.handle, this.renderer,
			floatArrayOf(colorTransform[0], colorTransform[1], colorTransform[2], colorTransform[3] * alpha),
			floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], colorTransform[7]))
	}

	fun setSkeleton(skeletonPath: String) {
		// The skin is read before the swap and then set on the new skeleton, so switching
		// skeletons keeps it. The old wrappers are replaced by ones for the pointers the native
		// call fills in.
		val skin = this.skeleton.getSkin()
		val array = longArrayOf(0, 0, 0)
		NativeRuntime.bridge().spine().setSkeleton(this.handle, this.renderer, skeletonPath, array)
		this.skeleton = SpineSkeleton(array[0], renderer)
		this.state = SpineAnimationState(array[1], renderer)
		this.stateData = SpineAnimationData(array[2], renderer)
		this.skeleton.setSkin(skin)
	}
}
