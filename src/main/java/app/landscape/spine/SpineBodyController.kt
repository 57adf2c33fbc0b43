package app.landscape.spine

import app.actor.ActorBody
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import landscape.LandscapeView
import landscape.SpineLoader
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task

class SpineBodyController(val landscape: LandscapeView, spine: SpineObject): ActorBody(spine) {
	@get:JvmName("spineObjectValue") val spineObject: SpineObject = spine
	var atlasPath = ""
	var assetName = ""
	var skinNames = emptyArray<String>()
	var animationName: String? = null

	@get:JvmName("hitRectValue") @set:JvmName("hitRectSet")
	var hitRect: Rect2
		get() {
			// The bounds are measured on the first frame of the named animation, and afterwards
			// track 0 is cleared, so reading this resets that track.
			return if (animationName != null) {
				spineObject.state.setAnimation(0, checkNotNull(animationName), true)
				spineObject.update(0f)
				val rect: Rect2 = spineObject.getBounds(0)
				spineObject.state.clearTrack(0)
				rect
			}
			else spineObject.getBounds(1)
		}
		set(value) {
			spineObject.setHitRect(value)
		}

	override fun getHitRect(): Rect2 = hitRect

	override fun setHitRect(rect: Rect2) {
		hitRect = rect
	}

	private var loadTask: Task? = null
	private var loaded = false


	override fun whenReady(lambda: () -> Unit) {
		// Later calls block the calling thread until the first call has stored its task, then run
		// lambda now or when the task finishes.
		if (loaded) {
			// Loading already started: wait for the task, then call back once it has finished
			runBlocking {
				while (loadTask == null) yield()
				val loadTask = loadTask ?: error("Required value was null.")
				if (loadTask.isFinished) lambda()
				else loadTask.onFinishSignal.add {
					lambda()
				}
			}
			return
		}
		loaded = true
		val modelPath = "assets://landscape/village2/$assetName.zip"
		val task: Task
		val isBundled = modelPath.startsWith("assets://")
		if (isBundled) {
			task = SpineLoadTask(landscape.renderer, modelPath, atlasPath, skinNames)
		} else {
			task = SpineLoader(landscape, atlasPath, skinNames, modelPath)
		}
		task.setOnFinishCallbackFun {
			// A failed or cancelled load, or one with no object, never calls lambda.
			if (!task.isCancelled && task.isSuccess) {
				val spineObj = (if (isBundled) (task as SpineLoadTask).obj else (task as SpineLoader).obj) ?: return@setOnFinishCallbackFun
				landscape.threadController.post {
					this.spineObject.copyFrom(spineObj)
					this.spineObject.setPlaying(true)
					lambda()
				}
			}
		}
		task.start()
		// This is assigned only after start(), and the wait loop above spins until it is set.
		loadTask = task
	}

	override fun setAnimation(track: Int, name: String, isLoop: Boolean, force: Boolean) {
		spineObject.setAnimation(track, name, isLoop, force)
	}

	fun getSpineObject(): SpineObject = spineObject

	/** The animation to play on track 0 (looped); played now when the skeleton is loaded. */
	fun setAnimation(name: String) {
		animationName = name
		if (spineObject.isLoaded) spineObject.setAnimation(0, name, true, false)
	}

	fun setAssetDir(name: String) = setDirectory(name)

	fun setSkeletonName(name: String) = setBaseName(name)

	/** The zip in the village's assets that holds the skeletons and their atlas. */
	fun setDirectory(name: String) {
		assetName = name
	}

	/** The atlas is <name>.atlas, its texture <name>.png (SpineLoadTask adds the extensions). */
	fun setBaseName(name: String) {
		atlasPath = name
	}

	fun setSkeletonFiles(files: Array<String>) {
		skinNames = files
	}

	fun setSkeletonFiles(file: String) = setSkeletonFiles(arrayOf(file))

	@JvmName("playAnimationName") fun setAnimationName(name: String) = setAnimation(name)

	fun setDefaultAnimation(name: String) = setAnimation(name)

	/** The zip of the skeletons; its atlas is named after it unless set otherwise. */
	fun setAtlas(name: String) {
		setDirectory(name)
		if (atlasPath.isEmpty()) setBaseName(name)
	}

	fun setPath(name: String) = setAtlas(name)

	fun setAtlasName(name: String) = setBaseName(name)

	fun setSkeletons(files: Array<String>) = setSkeletonFiles(files)

	fun setFiles(files: Array<String>) = setSkeletonFiles(files)

	/** The skin to show; set on the skeleton once it is loaded. */
	var skinName: String? = null
		private set

	fun setSkin(name: String) {
		skinName = name
		if (spineObject.isLoaded) spineObject.skeleton.setSkin(name)
	}

	override fun setPlay(value: Boolean) {
		spineObject.setPlaying(value)
	}

}
