package rs.lib.mp.pixi

import fb.FbRegion
import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectHolder
import core.Logger
import crash.CrashReporter as Crashlytics

/**
 * Holds one atlas texture and its node tree. Nodes whose export attribute parses as true are
 * indexed by name, and a fresh display object is built for each lookup.
 */
class SpriteTree(val texture: MpTexture, private val dobTree: MpFbDisplayObject) {
    var root: DisplayContainer? = null
        get() {
            // Built on first read. The cast requires the top node to have no "image" or
            // "movieClip" type.
            if (field == null) {
                field = buildDisplayObject(dobTree) as DisplayContainer
            }
            return field
        }
        private set
    private var disposed = false
    private var scale = 1f
    private val dobsByName = HashMap<String, MpFbDisplayObject>()

    companion object {
        /**
         * A new Sprite showing what the picture [ob] (a Bitmap2 or a Sprite) shows, about the same
         * pivot, at 0, 0; [ob] stays where it is, hidden, as the template. Other objects are
         * returned as they are.
         */
        @JvmStatic
        fun toSprite(ob: DisplayObject): DisplayObject {
            val region = when (ob) {
                is Bitmap2 -> ob.region
                is Sprite -> ob.region
                else -> return ob
            }
            ob.isVisible = false
            return copyPlacement(ob, Sprite(region)).also {
                it.x = 0f
                it.y = 0f
            }
        }

        private fun copyPlacement(from: DisplayObject, to: Sprite): Sprite {
            to.name = from.name
            to.x = from.x
            to.y = from.y
            to.pivotX = from.pivotX
            to.pivotY = from.pivotY
            to.alpha = from.alpha
            return to
        }

        /** Puts a Sprite of the same picture in the place of the Bitmap2 [ob] and returns it. */
        private fun replaceBySprite(ob: Bitmap2): Sprite {
            val sprite = copyPlacement(ob, Sprite(ob.region))
            val parent = ob.parent
            if (parent != null) {
                val index = parent.children.indexOf(ob)
                parent.removeChild(ob)
                parent.addChildAt(sprite, index)
            }
            return sprite
        }

        // One merge pass over the container's children and the node's child names. The name cursor
        // is never reset, so existing children must already be in node order. Children of any
        // display type are matched by name. Example: names [a, b, c], children [a, c], inserting b: a matches
        // child 0, then b is found before c, so insertAt = 1. If no such child is found, -1 is
        // passed through.
        private fun insertChildInOrder(container: DisplayContainer, containerDob: MpFbDisplayObject, newChild: DisplayObject) {
            val dobsLength = containerDob.getChildCount()
            val containerChildren = container.children
            var siblingNameIt = 0
            var insertAt = -1

            for (i in 0 until containerChildren.size) {
                val child = container.getChildAt(i) as DisplayObject
                while (siblingNameIt < dobsLength) {
                    val siblingDob = containerDob.getChildAt(siblingNameIt)
                    if (siblingDob.getName() == child.name) {
                        break
                    }
                    if (siblingDob.getName() == newChild.name) {
                        insertAt = i
                        break
                    }
                    siblingNameIt++
                }
                if (insertAt != -1) {
                    break
                }
            }
            container.addChildAt(newChild, insertAt)
        }

        /**
         * Make sure new node is inserted among named children in the correspondent order.
         */
        fun insertChild(parent: DisplayContainer, newChild: DisplayObject) {
            // Only parents whose data holds the node, as set by createWithData or appendNode, are
            // accepted.
            val fbDob = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertChildInOrder(parent, fbDob.getDob(), newChild)
        }
    }

    /**
     * Only descendants of the root node are indexed, never the root itself.
     */
    init {
        // indexing exported dobs
        val nChildren = dobTree.getChildCount()
        for (i in 0 until nChildren) {
            val dobTree = dobTree.getChildAt(i) ?: throw IllegalStateException("Required value was null.")
            indexExportedNodes(dobTree)
        }
    }

    /**
     * Builds dob populated with content from node.
     */
    fun createDisplayObject(fbDob: MpFbDisplayObject): DisplayObject {
        if (fbDob.getType() != null) {
            val type = fbDob.getType()
            if ("image" == type) {
                return buildImage(fbDob)
            } else if ("movieClip" == type) {
                return buildMovieClip(fbDob)
            }
        }
        val container = DisplayContainer()
        container.name = null
        if (fbDob.getName() != null) {
            container.name = fbDob.getName()
        }
        // y is required only when x is present. NaN values below leave the defaults in place.
        fbDob.getX()?.let {
            container.x = it.toFloat()
            container.y = checkNotNull(fbDob.getY()).toFloat()
        }
        fbDob.getPivotX()?.toFloat()?.let {
            if (!it.isNaN()) {
                container.pivotX = it
            }
        }
        fbDob.getPivotY()?.toFloat()?.let {
            if (!it.isNaN()) {
                container.pivotY = it
            }
        }
        // Rotation is applied only to containers. Images and movie clips ignore it.
        fbDob.getRotation()?.toFloat()?.let {
            if (!it.isNaN()) {
                container.rotation = it
            }
        }
        fbDob.getAlpha()?.toFloat()?.let {
            if (!it.isNaN()) {
                container.alpha = it
            }
        }
        return container
    }

    /**
     * Region, x and y are all mandatory. A missing one throws instead of skipping the node.
     */
    private fun buildImage(fbDob: MpFbDisplayObject): Bitmap2 {
        val region = fbDob.getRegion()
        if (region == null) {
            throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        }

        val textureRegion = buildTextureForRegion(region)
        val image = Bitmap2(textureRegion)
        image.name = null
        if (fbDob.getName() != null) {
            image.name = fbDob.getName()
        }
        val x = fbDob.getX()
        val y = fbDob.getY()
        image.x = checkNotNull(x).toFloat()
        image.y = checkNotNull(y).toFloat()

        fbDob.getPivotX()?.toFloat()?.let {
            if (!it.isNaN()) {
                image.pivotX = it
            }
        }
        fbDob.getPivotY()?.toFloat()?.let {
            if (!it.isNaN()) {
                image.pivotY = it
            }
        }

        fbDob.getAlpha()?.toFloat()?.let {
            if (!it.isNaN()) {
                image.alpha = it
            }
        }
        return image
    }

    private fun buildMovieClip(fbDob: MpFbDisplayObject): MovieClip {
        val texs = buildTexturesForNode(fbDob)
        if (texs == null) {
            throw IllegalArgumentException("Required value was null.")
        }

        val mc = MovieClip(texs.toTypedArray())
        mc.name = fbDob.getName()
        val x = checkNotNull(fbDob.getX())
        val y = checkNotNull(fbDob.getY())
        mc.x = x.toFloat()
        mc.y = y.toFloat()
        fbDob.getPivotX()?.toFloat()?.let {
            if (!it.isNaN()) {
                mc.pivotX = it
            }
        }
        fbDob.getPivotY()?.toFloat()?.let {
            if (!it.isNaN()) {
                mc.pivotY = it
            }
        }
        fbDob.getAlpha()?.toFloat()?.let {
            if (!it.isNaN()) {
                mc.alpha = it
            }
        }
        return mc
    }

    /**
     * A frame list takes precedence. With zero frames the single region is required, so a non-null
     * result always has at least one entry.
     */
    private fun buildTexturesForNode(node: MpFbDisplayObject?): ArrayList<TextureRegion>? {
        if (node == null) {
            Logger.warning("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val result = ArrayList<TextureRegion>()

        val nFrames = node.getFrameCount()
        if (nFrames != 0) {
            for (i in 0 until nFrames) {
                val region = node.getFrameAt(i)
                val x = region.getX().toFloat()
                val y = region.getY().toFloat()
                val width = region.getWidth().toFloat()
                val height = region.getHeight().toFloat()
                result.add(TextureRegion(texture, Rect2(x, y, width, height)))
            }
        }
        else {
            val region = node.getRegion()
            if (region == null) {
                throw IllegalStateException("Required value was null.")
            }
            val x = region.getX().toFloat()
            val y = region.getY().toFloat()
            val width = region.getWidth().toFloat()
            val height = region.getHeight().toFloat()
            result.add(TextureRegion(texture, Rect2(x, y, width, height)))
        }
        return result
    }

    private fun buildTextureForRegion(region: FbRegion): TextureRegion {
        return TextureRegion(
            texture,
            Rect2(
                region.getX().toFloat(),
                region.getY().toFloat(),
                region.getWidth().toFloat(),
                region.getHeight().toFloat()
            )
        )
    }

    /**
     * Children are indexed before their parent, so a parent with the same name as a descendant
     * wins. Among equal names, the later node wins. An exported node must have a name.
     */
    private fun indexExportedNodes(node: MpFbDisplayObject) {
        val nChildren = node.getChildCount()
        for (i in 0 until nChildren) {
            indexExportedNodes(node.getChildAt(i))
        }
        val exportField = node.getExport()
        // Only "true" in any letter case counts as exported.
        if (exportField != null && exportField.toBoolean()) {
            dobsByName[checkNotNull(node.getName())] = node
        }
    }

    /**
     * Builds dobs tree, checks if builds images or movieClips.
     */
    fun buildDisplayObject(fbDob: MpFbDisplayObject): DisplayObject {
        val root = createDisplayObject(fbDob)
        if (root !is DisplayContainer) return root
        val dobsLength = fbDob.getChildCount()
        if (dobsLength > 0) {
            val container = root
            for (i in 0 until dobsLength) {
                val child = fbDob.getChildAt(i)
                // Any export attribute skips the child, even one that doesn't parse as true, so
                // such a node is neither built here nor indexed.
                if (child.getExport() != null) {
                    continue // exported nodes are built separately by key
                }
                val dobInstance = buildDisplayObject(child)
                container.addChild(dobInstance)
            }
        }
        return root
    }

    /**
     * Built from fb-node dob marked with "export" tag.
     */
    /** A new display object of the exported node [key]. */
    fun buildDisplayObject(key: String): DisplayObject = requireDisplayObject(key)

    /** A new copy of the symbol [key] (see [requireDisplayObject]). */
    fun createSymbol(key: String): DisplayObject = requireDisplayObject(key)

    fun requireDisplayObject(key: String): DisplayObject {
        return getDisplayObject(key) ?: throw IllegalStateException("Required value was null.")
    }

    /** A new display object of the exported node [key] (see getDisplayObject); null when there is none. */
    fun getChildByName(key: String): DisplayObject? = getDisplayObject(key)

    /**
     * Built from fb-node dob marked with "export" tag.
     */
    fun getDisplayObject(key: String): DisplayObject? {
        val dobTree = dobsByName[key]
        if (dobTree == null) {
            Crashlytics.apply {
                setString("key", key)
                setBoolean("SpriteTree.isDisposed", disposed)
                logException(IllegalStateException("SpriteTree, dob not found"))
            }
            return null
        }
        return buildDisplayObject(dobTree)
    }

    /**
     * Attaches the node so the result can later serve as parent for appendNode, appendSubtree or
     * insertChild.
     */
    fun createWithData(key: String?): DisplayObject? {
        val fbDob = findDob(key) ?: return null
        val dob = createDisplayObject(fbDob)
        dob.data = MpFbDisplayObjectHolder(fbDob)
        return dob
    }

    /**
     * Find exported dob in tree, create it's instance, return it or null if not found.
     */
    fun createOrNull(key: String): DisplayObject? {
        // Builds the node without children and without reporting a miss.
        val dobTree = dobsByName[key] ?: return null
        return createDisplayObject(dobTree)
    }

    /**
     * Builds array of textures from fb-node.
     * WARNING: no disposes provided.
     */
    fun requireTextures(key: String): Array<TextureRegion> {
        return findTextures(key) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Regions are newly created on each call and share this tree's texture.
     */
    fun findTexture(key: String): TextureRegion? = findTextures(key)?.firstOrNull()

    fun findTextures(key: String): Array<TextureRegion>? {
        val node = dobsByName[key]
        if (node == null) {
            Logger.warning("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }

        return buildTexturesForNode(node)?.toTypedArray()
    }


    /**
     * Disposes the shared texture that every region built from this tree references.
     */
    /** A new instance of the exported symbol [key] with all its children; null when unknown. */
    fun createDob(key: String): DisplayObject? = if (dobsByName.containsKey(key)) getDisplayObject(key) else null

    /**
     * The descendant of [container] named [name], searched deep; a picture (Bitmap2) is put back
     * as a Sprite first, so pictures are found as Sprites.
     */
    fun findChild(container: DisplayContainer, name: String): DisplayObject? {
        val ob = container.getChildByNameOrNull(name, true) ?: return null
        return if (ob is Bitmap2) replaceBySprite(ob) else ob
    }

    /**
     * A new instance of the exported symbol [key]; a single picture (alone or as the only child of
     * the symbol) comes as a Sprite, placed as the picture was in the symbol.
     */
    fun findSprite(key: String): DisplayObject? {
        val ob = createDob(key) ?: return null
        if (ob is Bitmap2) return copyPlacement(ob, Sprite(ob.region)).also { it.x = 0f; it.y = 0f }
        val only = (ob as? DisplayContainer)?.children?.singleOrNull()
        if (only is Bitmap2) {
            only.parent?.removeChild(only)
            return copyPlacement(only, Sprite(only.region))
        }
        return ob
    }

    /** A new instance of the exported symbol [key] (as [findSprite]). */
    fun getSprite(key: String): DisplayObject? = findSprite(key)

    /** A new instance of the exported symbol [key] with all its children (as [createDob]). */
    fun cloneSprite(key: String): DisplayObject? = createDob(key)

    /** The descendant container of [container] named [name], searched deep; null when none. */
    fun findContainer(container: DisplayContainer, name: String): DisplayContainer? =
        container.getChildByNameOrNull(name, true) as? DisplayContainer

    /** The exported symbol [key] as a maker of new instances of it (it throws when [key] is unknown). */
    fun getSymbol(key: String): () -> DisplayObject = { requireDisplayObject(key) }

    /** Lets go of the tree and its texture (as dispose). */
    fun release() = dispose()

    fun dispose() {
        disposed = true
        dobsByName.clear()
        // The next read of root builds a fresh tree from the node data.
        root = null
        texture.dispose()
    }

    fun findDob(key: String?): MpFbDisplayObject? {
        return dobsByName[key]
    }

    /**
     * Builds the display object tree for [key] found in the fb dob of [parent], inserts it into [parent].
     * Return created node dob or null if the fb dob does not exist.
     */
    fun appendSubtree(parent: DisplayContainer, key: String): DisplayObject? {
        // The returned subtree gets no node data, so it can't be used as a parent for later
        // appends.
        val parentDob = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = parentDob.findChild(key) ?: return null
        val dob = buildDisplayObject(fbDob)
        insertChild(parent, dob)
        return dob
    }

    /**
     * Builds the node without children and attaches its data, so it can be a parent for further
     * appends.
     */
    fun appendNode(parent: DisplayContainer, key: String): DisplayObject? {
        val parentDob = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = parentDob.findChild(key) ?: return null
        val dob = createDisplayObject(fbDob)
        dob.data = MpFbDisplayObjectHolder(fbDob)
        insertChild(parent, dob)
        return dob
    }
}
