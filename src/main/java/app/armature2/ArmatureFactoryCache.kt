/*
 * Lazily creates one factory per skeleton name, sharing the sprite tree and using the name as its
 * path prefix. refresh and setSpriteTree discard all factories, so later lookups rebuild them with
 * the current state.
 */
package app.armature2

import skeleton.SkeletonData
import rs.lib.mp.pixi.SpriteTree
import java.util.HashMap

/**
 * Holds skeletons by name and creates factories to build armature
 */
class ArmatureFactoryCache(private var spriteTree: SpriteTree?) {
	private val factories = HashMap<String, ArmatureFactory>()
	private val dataByName = HashMap<String, SkeletonData>()

	private fun clearFactories() {
		factories.forEach { (_, factory) ->
			factory.finishLoading(false)
		}
		factories.clear()
	}

	fun putData(name: String, data: SkeletonData) {
		this.dataByName[name] = data
	}

	fun refresh() {
		clearFactories()
		dataByName.forEach { (_, data) ->
			data.refresh()
		}
	}

	fun getOrCreateFactory(name: String): ArmatureFactory {
		var f = factories[name]
		if (f != null) return f

		f = ArmatureFactory()
		// Throws IllegalStateException if no sprite tree is set or no data was put under name.
		f.setSpriteTree(this.spriteTree ?: throw IllegalStateException("Required value was null."))
		f.pathPrefix = name
		f.setSkeletonData(this.dataByName[name] ?: throw IllegalStateException("Required value was null."))
		factories[name] = f
		return f
	}

	fun setSpriteTree(tree: SpriteTree?) {
		clearFactories()
		this.spriteTree = tree
	}
}
