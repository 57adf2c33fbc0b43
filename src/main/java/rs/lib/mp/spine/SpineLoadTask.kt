/*
 * Loads a Spine atlas, its skeleton files and its PNG texture as child tasks, then builds one
 * SpineObject from them. Each load is cached in a companion map, keyed by a hash of the renderer
 * and the paths. A later task with the same key copies the cached object instead of reading the
 * files again, waiting first if that load is still running. Copies share the texture, whose extra
 * users are counted in textureShares, and disposing a SpineObject removes its cache entry through
 * remove.
 */
package rs.lib.mp.spine

import hashing.StringHasher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.file.FileLoadTask as BinaryFileLoadTask
import rs.lib.mp.file.FileTasks
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task

class SpineLoadTask(
	var renderer: MpPixiRenderer,
	var folder: String,
	var atlasPath: String,
	var skelPaths: Array<String>,
) : Task() {
	/**
	 * Null until the load succeeds, and stays null when the task is cancelled or a skeleton file
	 * is empty or too small.
	 */
	var obj: SpineObject? = null

	/** The loaded object, showing skeleton [name] (a skeleton file of this task without ".skel"). */
	fun getSpineObject(name: String): SpineObject {
		// Throws IllegalStateException if called before a successful load. With a single skeleton
		// file the object already shows it, so name is ignored.
		val o = checkNotNull(obj)
		if (skelPaths.size > 1) o.setSkeleton("$name.skel")
		return o
	}

	// Identifies loads of the same assets on the same renderer
	private val hash: UInt = StringHasher.hashOf(this.getHashPath())

	/**
	 * Called only once task has finished. The copy gets its own native skeleton built from the
	 * same paths, while the texture is shared and its count raised: after two copies of one load,
	 * textureShares holds 2 for it.
	 */
	private fun copyObject(task: SpineLoadTask) {
		// an earlier load that failed fails this one too
		task.error?.let { this.error = it }
		task.obj?.let { taskObj ->
			this.obj = taskObj.copy()
			this.obj?.texture = taskObj.texture
			taskObj.texture?.let { textureShares[it] = (textureShares[it] ?: 0) + 1 }
		}
	}

	/**
	 * Joins the renderer hash code, folder, atlas path and every skeleton path without separators,
	 * e.g. hash 7, folder "f", atlas "a" and skeletons ["s.skel"] give "7fas.skel".
	 */
	private fun getHashPath(): String {
		var s = this.renderer.hashCode().toString() + this.folder + this.atlasPath

		for (skelPath: String in this.skelPaths) {
			s += skelPath
		}
		return s
	}

	override fun doInit() {
		// The cache and the share counts are plain maps, so this runs on the renderer's thread.
		this.renderer.threadController.checkThread()
		val hash = this.hash
		if (loadingObjects.containsKey(hash)) {
			val task = checkNotNull(loadingObjects[hash])
			if (task.isFinished) {
				this.copyObject(task)
			} else {
				// Wait for the load already in progress and share its result
				val manualTask = ManualTask()
				// This pending child keeps the task unfinished until the listener below calls
				// done.
				this.add(manualTask)
				manualTask.start()
				task.onFinishSignal.addListener(object : Listener<Event> {
					override fun onEvent(e: Event) {
						this@SpineLoadTask.copyObject(task)
						manualTask.done()
					}
				})
			}
			return
		}
		// A .zip folder is followed by ":" before file names and any other folder by "/", e.g.
		// "pack.zip:hero.atlas".
		val separator = if (folder.endsWith(".zip")) {
			":"
		} else {
			"/"
		}
		val prefix = folder + separator
		val tasks = Task()
		// Child order matters to the finish listener: the atlas is child 0, the skeleton files
		// follow in skelPaths order, and the texture comes last.
		tasks.add(
			FileTasks.create(
				prefix + atlasPath + ".atlas"
			)
		)
		for (skelPath in skelPaths) {
			tasks.add(FileTasks.create(prefix + skelPath))
		}
		val texTask = renderer.textureManager.createBitmapTexture(
			renderer,
			prefix + atlasPath + ".png",
			12
		)
		tasks.add(texTask)
		tasks.onFinishSignal.addListener(object : Listener<Event> {
			override fun onEvent(e: Event) {
				// Cancelled children cancel this task as well.
				if (tasks.isCancelled) {
					this@SpineLoadTask.cancel()
					return
				} else if (tasks.isSuccess) {
					val children = tasks.children
					val atlasData = (children[0] as BinaryFileLoadTask).data
					val list = ArrayList<ByteArray>()
					val size = children.size
					var i = 1
					// The loop stops at the texture task, and child i holds skelPaths[i - 1]. A
					// file with no data or with 16 bytes or fewer leaves obj null and ends the
					// listener.
					while (i < size && children[i] is BinaryFileLoadTask) {
						val data = (children[i] as BinaryFileLoadTask).data
						if (data != null) {
							if (data.size > 16) {
								list.add(data)
								i++
							} else {
								Logger.warn("SpineLoadTask.doInit() Data is too small for: " + this@SpineLoadTask.skelPaths[i - 1])
								return
							}
						} else {
							Logger.warn("SpineLoadTask.doInit() Data read failed for: " + this@SpineLoadTask.skelPaths[i - 1])
							return
						}
					}
					val spineObject = SpineObject(
						this@SpineLoadTask.renderer,
						this@SpineLoadTask.atlasPath,
						this@SpineLoadTask.skelPaths.toList(),
						atlasData,
						list
					)
					spineObject.texture = texTask.getTexture()
					this@SpineLoadTask.obj = spineObject
				}
			}
		})
		runBlocking {
			mutex.withLock {
				// Registered before the children start, so tasks created meanwhile wait on this
				// one instead of loading the same files again.
				loadingObjects.put(
					this@SpineLoadTask.hash,
					this@SpineLoadTask
				)
			}
		}
		this.add(tasks)
		tasks.start()
	}

	companion object {
		/**
		 * Holds each started load, finished or not, until the object it produced is disposed.
		 */
		internal var loadingObjects: MutableMap<UInt, SpineLoadTask> = LinkedHashMap()

		/** How many more objects than the loaded one use each texture that copyObject shares. */
		internal val textureShares = HashMap<MpTexture, Int>()

		private val mutex = Mutex()

		/**
		 * Drops every entry whose object equals ob, so the next task for those paths loads afresh.
		 * Keys are gathered first because removing entries while iterating the map would throw.
		 */
		fun remove(ob: SpineObject) {
			runBlocking {
				mutex.withLock {
					val map = loadingObjects
					val matching = LinkedHashMap<UInt, SpineLoadTask>()
					for (entry in map.entries) {
						if (entry.value.obj == ob) {
							matching.put(entry.key, entry.value)
						}
					}
					for (entry in matching.entries) {
						loadingObjects.remove(entry.key)
					}
				}
			}
		}
	}
}
