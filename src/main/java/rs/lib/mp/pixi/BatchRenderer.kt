/*
 * Turns a display-object tree into GL draw calls each frame. drawFrame clears the screen and walks
 * the stage depth-first through drawNode. Solid and textured quads are transformed on the CPU and
 * appended to positionData and attributeData, while shapes and custom objects flush the batch and
 * draw themselves. flush draws the pending batch when the next quad's texture, blend key,
 * premultiplication or clip rect breaks it, when 2048 quads are pending, before any direct draw
 * and at frame end. A mask is first drawn into the stencil buffer, and the masked node is then
 * drawn only where the stencil is set.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLU
import bits.FloatBits
import crash.CrashReporter
import app.gfx.GlUtils
import app.gfx.Shader
import app.gfx.VertexBuffer
import math.MathUtils
import core.Logger
import platform.NativeBridge

class BatchRenderer(renderer: MpPixiRenderer, native: NativeBridge) {
    private var renderer: MpPixiRenderer
    private val nativeHost: NativeBridge

    /**
     * Transformed x,y of each pending vertex, 8 floats per quad. They are kept as floats here and
     * only split into shorts by flush, because attributeData holds 16-bit values.
     */
    private val positionData: FloatArray
    /**
     * Interleaved vertex data, 14 shorts per vertex. Shorts 0-3 receive the position bits in
     * flush, 4-5 hold texture coordinates, and 6-9 and 10-13 hold two half-float 4-vectors. Vertex
     * k of quad q starts at (q*4+k)*14.
     */
    private val attributeData: ShortArray
    private var lastTexture: MpTexture? = null
    /**
     * Stays -1 only until the first quad is stored, because flush never resets it; after that
     * every change of texture id ends the batch.
     */
    private var lastTextureId: Int
    /**
     * Clip rect of the pending batch. It is null after flush, which lets the next quad start a
     * batch with any clip.
     */
    private var lastClipRect: Rect2? = null
    private var pendingMask: DisplayObject? = null
    /**
     * Starts at -1, so the first quad's blend key differs and triggers a flush; that flush does
     * nothing because quadCount is still 0.
     */
    private var lastBlendKey: Int
    /**
     * True while the pending batch holds premultiplied-alpha sprites; flush uses it to pick the
     * PMA shader and GL_ONE source blending.
     */
    private var premultiplied = false

    // shader variants, created on first use
    private var defaultShader: Shader? = null
    private var maskShader: Shader? = null
    private var pmaShader: Shader? = null
    private var currentShader: Shader? = null
    private val geometry: VertexBuffer

    /**
     * Copied from drawCallCount at the start of drawFrame, so it describes the frame before the
     * one being drawn.
     */
    private var previousQuadCount = 0
    /**
     * Counts batch flushes that draw, plus each direct shape draw and each custom draw.
     */
    private var drawCallCount = 0
    private var lastSpriteCount = 0
    /**
     * Quads stored during the current frame, counted across all batches.
     */
    private var spriteCount = 0
    /**
     * Quads pending in the current batch; flush resets it to 0.
     */
    private var quadCount = 0
    /**
     * Set by invalidate; no method here clears it.
     */
    private var invalidated = false

    init {
        this.renderer = renderer
        this.nativeHost = native
        // Each vertex takes 14 shorts: the position as raw float bits, then half-float attributes
        val maxSprites = 2048
        val quadVertices = 4
        val vertexShorts = 14
        lastTextureId = -1
        lastBlendKey = -1
        positionData = FloatArray(maxSprites * 8)
        // 14 * 2048 * 4 = 114688 shorts.
        attributeData = ShortArray(vertexShorts * maxSprites * quadVertices)
        geometry = VertexBuffer(2)
        val glUtils = GlUtils
        val numElements = 2
        // Attribute sizes in shorts: the 2 floats take 4, then 2 + 4 + 4 half floats follow,
        // giving the 14 shorts per vertex.
        geometry.attributes.add(Pair(2, glUtils.floatType))
        geometry.attributes.add(Pair(numElements, glUtils.halfFloatType))
        val numElement4 = 4
        geometry.attributes.add(Pair(numElement4, glUtils.halfFloatType))
        geometry.attributes.add(Pair(numElement4, glUtils.halfFloatType))
        // The index list is fixed because every quad uses the same vertex pattern, so it is set
        // once here.
        val indices = this.createIndices()
        geometry.setIndices(indices)
    }

    /**
     * Builds one shader variant from the shared batch source. The define set is a LinkedHashSet,
     * so WITH_DISCARD precedes PMA when both are set.
     */
    private fun createShader(pma: Boolean, withDiscard: Boolean): Shader {
        val defines: MutableSet<String> = LinkedHashSet()
        if (withDiscard) {
            defines.add("WITH_DISCARD")
        }
        if (pma) {
            defines.add("PMA")
        }
        return renderer.frameLoop.acquire(renderer, "shaders/render_batch.glsl", defines)
    }

    /**
     * Two triangles per quad, (0,1,2) and (0,2,3), relative to the quad's first vertex. For quad 5
     * the vertices start at 20, and indices 30-35 hold 20,21,22,20,22,23. The largest vertex
     * index, 2047*4+3 = 8191, fits in a Short.
     */
    private fun createIndices(): ShortArray {
        val maxSprites = 2048
        val indices = ShortArray(maxSprites * 6)
        for (i in 0 until maxSprites) {
            val iLoc = (i * 6).toShort()
            val vLoc = (i * 4).toShort()
            indices[iLoc.toInt()] = (vLoc + 0).toShort()
            indices[iLoc + 1] = (vLoc + 1).toShort()
            indices[iLoc + 2] = (vLoc + 2).toShort()
            indices[iLoc + 3] = (vLoc + 0).toShort()
            indices[iLoc + 4] = (vLoc + 2).toShort()
            indices[iLoc + 5] = (vLoc + 3).toShort()
        }
        return indices
    }

    /**
     * Draws a GlShape with its own render call instead of the batch. The cull test runs before
     * flush, so a shape lying wholly left of, right of, above or below the viewport returns early
     * and leaves the pending batch untouched.
     */
    private fun drawRenderable(g: GlShape) {
        // Cull by hit rect if available
        val hitRect = g.hitRect
        if (hitRect != null) {
            // The shape's offset is added to the hit rect in place before the rect is mapped to
            // global space.
            hitRect.setX(hitRect.getX() + g.x)
            hitRect.setY(hitRect.getY() + g.y)
            val rect = g.rectLocalToGlobal(hitRect)
            if (rect.getX() > renderer.viewportWidth || rect.getY() > renderer.viewportHeight || rect.getX() + rect.getWidth() < 0) return
            if (rect.getY() + rect.getHeight() < 0) return
        }
        // Pending quads must reach the screen before the shape draws, or they would appear above
        // it.
        flush()

        // A renderer-wide clip rect, when set, takes precedence over the shape's own world clip;
        // one of the two must exist.
        val clipRect = renderer.spriteBatch ?: g.worldClipRect
        checkNotNull(clipRect)
        // A zero-area clip rect means no scissor at all, not an empty scissor.
        val clipped = clipRect.getArea() > 0
        if (clipped) {
            val glEnable = GLES20.GL_SCISSOR_TEST
            GLES20.glEnable(glEnable)
            val vh = renderer.projectionMatrix[5].toDouble()
            // Viewport height is recovered from the projection's y scale: if entry [5] is -2/800,
            // h is 800.
            val h: Int = MathUtils.truncateToInt(-2 / vh)

            val iLeft = clipRect.getX().toInt()
            // Converts a top-left y to GL's bottom-left scissor origin. With h = 800, y = 100 and
            // height 200, iBottom is 500.
            val iBottom = h - clipRect.getY().toInt() - clipRect.getHeight().toInt()
            val iWidth = clipRect.getWidth().toInt()
            val iHeight = clipRect.getHeight().toInt()
            GLES20.glScissor(iLeft, iBottom, iWidth, iHeight)
        }
        g.render(renderer, renderer.projectionMatrix)
        if (clipped) {
            val glDisable = GLES20.GL_SCISSOR_TEST
            GLES20.glDisable(glDisable)
        }
        drawCallCount++
    }

    /**
     * Only world-visible children are drawn, in index order, so later children appear above
     * earlier ones.
     */
    private fun drawChildren(d: DisplayContainer) {
        val children = d.children
        val size = children.size
        for (i in 0 until size) {
            val c = children[i]
            if (c.isWorldVisible) {
                drawNode(c)
            }
        }
    }

    /**
     * Flushes, then lets the object render itself with the renderer's matrixBuffer and clip
     * override cleared. Both are restored afterwards, so the batched quads that follow transform
     * and clip as before.
     */
    private fun drawCustom(g: CustomDisplayObject) {
        flush()
        val transform = renderer.matrixBuffer
        val clipRect = renderer.spriteBatch
        renderer.matrixBuffer = null
        renderer.spriteBatch = null
        g.render(renderer)
        renderer.matrixBuffer = transform
        renderer.spriteBatch = clipRect
        drawCallCount++
    }

    /**
     * Adds one untextured quad. The batch in progress ends if it is full, if the texture id
     * differs from a non-initial one, if the blend key differs, if it holds premultiplied sprites,
     * or if its clip rect differs. lastTexture and premultiplied are left as they are, so a solid
     * quad can share a batch with textured quads of the same id, blend key and clip.
     */
    private fun addQuad(s: SolidRect) {
        val clipRect = renderer.spriteBatch ?: s.worldClipRect
        checkNotNull(clipRect)
        val textureId: Int = s.textureId
        val blendKey: Int = s.getBlendKey()

        /// 1 - flush if needed

        if (quadCount >= 2048) {
            flush()
        } else if (lastTextureId != -1 && lastTextureId != textureId) {
            flush()
        } else if (lastBlendKey != blendKey) {
            flush()
        } else if (premultiplied) {
            flush()
        } else {
            val lastClipRect = lastClipRect
            if (lastClipRect != null && !lastClipRect.sameAs(clipRect)) {
                flush()
            }
        }

        /// 2 - store quad
        val data = s.getVertexTransform()
        val c = s.getColors()
        val x0 = data!![0]
        val y0 = data[1]
        val x1 = data[2]
        val y1 = data[3]
        val x2 = data[4]
        val y2 = data[5]
        val x3 = data[6]
        val y3 = data[7]
        var rm0: Float
        var rm1: Float
        var rm2: Float
        var rm3: Float
        var rm4: Float
        var rm5: Float
        // rm is matrixBuffer × worldTransform for 2×3 affine matrices stored as a,b,tx,c,d,ty.
        // Example: a matrixBuffer scaling by 2 and a worldTransform moving x by 10 give rm0 = 2
        // and rm2 = 20, so corner x = 1 lands at 22.
        val mm = s.worldTransform
        val m = renderer.matrixBuffer
        if (m != null) {
            rm0 = m[0] * mm[0] + m[1] * mm[3+0]
            rm1 = m[0] * mm[1+0] + m[1] * mm[4]
            rm2 = m[0] * mm[2] + m[1] * mm[5] + m[2]
            rm3 = m[3] * mm[0] + m[4] * mm[3]
            rm4 = m[3] * mm[1] + m[4] * mm[4]
            rm5 = m[3] * mm[2] + m[4] * mm[5] + m[5]
        } else {
            rm0 = mm[0]
            rm1 = mm[1]
            rm2 = mm[2]
            rm3 = mm[3]
            rm4 = mm[4]
            rm5 = mm[5]
        }
        // World alpha is folded into each vertex's color alpha here. addTexturedQuad instead
        // scales the last uvs component.
        val a = s.worldAlpha
        // Offset 6 inside the vertex skips the position shorts and the texture coordinates, so
        // writes start at the first 4-vector, which is zeroed; the colors follow at 10-13. Quad 2
        // starts at 2*56 + 6 = 118.
        val fIndex: Int = quadCount * 14 * 4 + 4 + 2
        val pIndex: Int = quadCount * 2 * 4
        val p = positionData
        val v = attributeData
        p[pIndex] = rm0 * x0 + rm1 * y0 + rm2
        p[pIndex + 1] = rm3 * x0 + rm4 * y0 + rm5
        v[fIndex] = 0
        v[fIndex + 1] = 0
        v[fIndex + 2] = 0
        v[fIndex + 3] = 0
        v[fIndex + 4] = FloatBits.toHalfFloat(c[0])
        v[fIndex + 5] = FloatBits.toHalfFloat(c[1])
        v[fIndex + 6] = FloatBits.toHalfFloat(c[2])
        v[fIndex + 7] = FloatBits.toHalfFloat(c[3] * a)
        p[pIndex + 2] = rm0 * x1 + rm1 * y1 + rm2
        p[pIndex + 3] = rm3 * x1 + rm4 * y1 + rm5
        v[fIndex + 14] = 0
        v[fIndex + 15] = 0
        v[fIndex + 16] = 0
        v[fIndex + 17] = 0
        v[fIndex + 18] = FloatBits.toHalfFloat(c[4])
        v[fIndex + 19] = FloatBits.toHalfFloat(c[5])
        v[fIndex + 20] = FloatBits.toHalfFloat(c[6])
        v[fIndex + 21] = FloatBits.toHalfFloat(c[7] * a)
        p[pIndex + 4] = rm0 * x2 + rm1 * y2 + rm2
        p[pIndex + 5] = rm3 * x2 + rm4 * y2 + rm5
        v[fIndex + 28] = 0
        v[fIndex + 29] = 0
        v[fIndex + 30] = 0
        v[fIndex + 31] = 0
        v[fIndex + 32] = FloatBits.toHalfFloat(c[8])
        v[fIndex + 33] = FloatBits.toHalfFloat(c[9])
        v[fIndex + 34] = FloatBits.toHalfFloat(c[10])
        v[fIndex + 35] = FloatBits.toHalfFloat(c[11] * a)
        p[pIndex + 6] = rm0 * x3 + rm1 * y3 + rm2
        p[pIndex + 7] = rm3 * x3 + rm4 * y3 + rm5
        v[fIndex + 42] = 0
        v[fIndex + 43] = 0
        v[fIndex + 44] = 0
        v[fIndex + 45] = 0
        v[fIndex + 46] = FloatBits.toHalfFloat(c[12])
        v[fIndex + 47] = FloatBits.toHalfFloat(c[13])
        v[fIndex + 48] = FloatBits.toHalfFloat(c[14])
        v[fIndex + 49] = FloatBits.toHalfFloat(c[15] * a)

        // Records the batch state that the next quad is compared against.
        lastTextureId = textureId
        lastClipRect = clipRect
        lastBlendKey = blendKey
        quadCount++
        spriteCount++
    }

    /**
     * Adds one textured quad, using the same transform math as addQuad. The batch in progress ends
     * if it is full, or if its texture object, texture id, blend key, premultiplied flag or clip
     * rect differ.
     */
    private fun addTexturedQuad(sprite: Bitmap2) {
        val region: TextureRegion? = sprite.region
        checkNotNull(region)
        val regionFrame: Rect2 = region.frame
        val textureId: Int = sprite.textureId
        val clipRect = renderer.spriteBatch ?: sprite.worldClipRect
        checkNotNull(clipRect)
        val texture: MpTexture = region.texture
        // A texture that is not loaded gets its t coordinates flipped to 1 - t.
        val flipy = !texture.loaded
        val blendKey: Int = sprite.getBlendKey()
        val pma: Boolean = sprite.getPremultiplied()

        /// 1 - flush if needed

        if (quadCount >= 2048) {
            flush()
        } else if (lastTexture != null && lastTexture !== texture) {
            flush()
        } else if (lastTextureId != -1 && lastTextureId != textureId) {
            flush()
        } else if (lastBlendKey != blendKey) {
            flush()
        } else if (premultiplied != pma) {
            flush()
        } else {
            val lastClipRect = lastClipRect
            if (lastClipRect != null && !lastClipRect.sameAs(clipRect)) {
                flush()
            }
        }

        /// 2 - store quad
        val data = sprite.getVertexTransform()
        val uvs = sprite.getUvs()
        val c = sprite.getColors()
        val width = regionFrame.getWidth()
        val height = regionFrame.getHeight()
        val x0: Float
        val y0: Float
        val x1: Float
        val y1: Float
        val x2: Float
        val y2: Float
        val x3: Float
        val y3: Float
        // Without explicit vertex data the quad spans the region frame size from the local origin,
        // at (0,0), (w,0), (w,h), (0,h), in the order the index pattern expects.
        if (data != null) {
            x0 = data[0]
            y0 = data[1]
            x1 = data[2]
            y1 = data[3]
            x2 = data[4]
            y2 = data[5]
            x3 = data[6]
            y3 = data[7]
        } else {
            x0 = 0f
            y0 = 0f
            x1 = width
            y1 = 0f
            x2 = width
            y2 = height
            x3 = 0f
            y3 = height
        }
        var rm0: Float
        var rm1: Float
        var rm2: Float
        var rm3: Float
        var rm4: Float
        var rm5: Float
        val mm = sprite.worldTransform
        val m = renderer.matrixBuffer
        if (m != null) {
            rm0 = m[0] * mm[0] + m[1] * mm[3]
            rm1 = m[0] * mm[1] + m[1] * mm[4]
            rm2 = m[0] * mm[2] + m[1] * mm[5] + m[2]
            rm3 = m[3] * mm[0] + m[4] * mm[3]
            rm4 = m[3] * mm[1] + m[4] * mm[4]
            rm5 = m[3] * mm[2] + m[4] * mm[5] + m[5]
        } else {
            rm0 = mm[0]
            rm1 = mm[1]
            rm2 = mm[2]
            rm3 = mm[3]
            rm4 = mm[4]
            rm5 = mm[5]
        }
        val mw = texture.width
        val mh = texture.height
        // Alpha is also scaled by pixelScale. It is applied to the fourth uvs value of each
        // vertex, not to the colors.
        val a = sprite.worldAlpha * renderer.pixelScale
        // Offset 4 puts texture coordinates at shorts 4-5, uvs at 6-9 and colors at 10-13 of each
        // vertex. For quadCount 3, fIndex is 172 and pIndex is 24.
        val fIndex: Int = quadCount * 14 * 4 + 4
        val pIndex: Int = quadCount * 2 * 4
        // These limits add crash context and throw. The fIndex limit is reached only when the
        // quad would not fit in attributeData.
        if (quadCount > 50000) {
            val lb = CrashReporter
            lb.setInt("vIndex", fIndex)
            lb.setString("sprite.name", sprite.name)
            lb.setString("sprite", sprite.toString())

            val parent = sprite.parent
            checkNotNull(parent)
            lb.setString("parent.name", parent.name)
            lb.setString("parent", sprite.parent.toString())
            throw IllegalStateException("too many myQuadCounts=" + quadCount)
        }
        // The last short written is fIndex + 51, the colors of the fourth vertex.
        if (fIndex + 51 >= attributeData.size) {
            val lb = CrashReporter
            lb.setInt("vIndex", fIndex)
            lb.setString("sprite.name", sprite.name)
            lb.setString("sprite", sprite.toString())

            val parent = sprite.parent
            checkNotNull(parent)
            lb.setString("parent.name", parent.name)
            lb.setString("parent", sprite.parent.toString())

            throw IllegalStateException("The index is too big")
        }
        val p = positionData
        val v = attributeData
        p[pIndex + 0] = rm0 * x0 + rm1 * y0 + rm2
        p[pIndex + 1] = rm3 * x0 + rm4 * y0 + rm5
        // Region frame pixels are normalized by the texture size. A frame at x 64, 32 wide, in a
        // 256-wide texture gives s from 0.25 to 0.375.
        var ll: Float = (regionFrame.getX() / mw)
        var tt: Float = (regionFrame.getY() / mh)
        if (flipy) tt = 1 - tt
        v[fIndex + 0] = FloatBits.toHalfFloat(ll)
        v[fIndex + 1] = FloatBits.toHalfFloat(tt)
        v[fIndex + 2] = FloatBits.toHalfFloat(uvs[0])
        v[fIndex + 3] = FloatBits.toHalfFloat(uvs[1])
        v[fIndex + 4] = FloatBits.toHalfFloat(uvs[2])
        v[fIndex + 5] = FloatBits.toHalfFloat(uvs[3] * a)
        v[fIndex + 6] = FloatBits.toHalfFloat(c[0])
        v[fIndex + 7] = FloatBits.toHalfFloat(c[1])
        v[fIndex + 8] = FloatBits.toHalfFloat(c[2])
        v[fIndex + 9] = FloatBits.toHalfFloat(c[3])
        p[pIndex + 2] = rm0 * x1 + rm1 * y1 + rm2
        p[pIndex + 3] = rm3 * x1 + rm4 * y1 + rm5
        ll = ((regionFrame.getX() + regionFrame.getWidth()) / mw)
        tt = (regionFrame.getY() / mh)
        if (flipy) tt = 1 - tt
        v[fIndex + 14] = FloatBits.toHalfFloat(ll)
        v[fIndex + 15] = FloatBits.toHalfFloat(tt)
        v[fIndex + 16] = FloatBits.toHalfFloat(uvs[4])
        v[fIndex + 17] = FloatBits.toHalfFloat(uvs[5])
        v[fIndex + 18] = FloatBits.toHalfFloat(uvs[6])
        v[fIndex + 19] = FloatBits.toHalfFloat(uvs[7] * a)
        v[fIndex + 20] = FloatBits.toHalfFloat(c[4])
        v[fIndex + 21] = FloatBits.toHalfFloat(c[5])
        v[fIndex + 22] = FloatBits.toHalfFloat(c[6])
        v[fIndex + 23] = FloatBits.toHalfFloat(c[7])
        p[pIndex + 4] = rm0 * x2 + rm1 * y2 + rm2
        p[pIndex + 5] = rm3 * x2 + rm4 * y2 + rm5
        ll = ((regionFrame.getX() + regionFrame.getWidth()) / mw)
        tt = ((regionFrame.getY() + regionFrame.getHeight()) / mh)
        if (flipy) tt = 1 - tt
        v[fIndex + 28] = FloatBits.toHalfFloat(ll)
        v[fIndex + 29] = FloatBits.toHalfFloat(tt)
        v[fIndex + 30] = FloatBits.toHalfFloat(uvs[8])
        v[fIndex + 31] = FloatBits.toHalfFloat(uvs[9])
        v[fIndex + 32] = FloatBits.toHalfFloat(uvs[10])
        v[fIndex + 33] = FloatBits.toHalfFloat(uvs[11] * a)
        v[fIndex + 34] = FloatBits.toHalfFloat(c[8])
        v[fIndex + 35] = FloatBits.toHalfFloat(c[9])
        v[fIndex + 36] = FloatBits.toHalfFloat(c[10])
        v[fIndex + 37] = FloatBits.toHalfFloat(c[11])
        p[pIndex + 6] = rm0 * x3 + rm1 * y3 + rm2
        p[pIndex + 7] = rm3 * x3 + rm4 * y3 + rm5
        ll = (regionFrame.getX() / mw)
        tt = ((regionFrame.getY() + regionFrame.getHeight()) / mh)
        if (flipy) tt = 1 - tt
        v[fIndex + 42] = FloatBits.toHalfFloat(ll)
        v[fIndex + 43] = FloatBits.toHalfFloat(tt)
        v[fIndex + 44] = FloatBits.toHalfFloat(uvs[12])
        v[fIndex + 45] = FloatBits.toHalfFloat(uvs[13])
        v[fIndex + 46] = FloatBits.toHalfFloat(uvs[14])
        v[fIndex + 47] = FloatBits.toHalfFloat(uvs[15] * a)
        v[fIndex + 48] = FloatBits.toHalfFloat(c[12])
        v[fIndex + 49] = FloatBits.toHalfFloat(c[13])
        v[fIndex + 50] = FloatBits.toHalfFloat(c[14])
        v[fIndex + 51] = FloatBits.toHalfFloat(c[15])
        // premultiplied is taken over from this sprite, and flush resets it.
        lastTexture = texture
        lastTextureId = textureId
        lastBlendKey = blendKey
        lastClipRect = clipRect
        premultiplied = pma
        quadCount++
        spriteCount++
    }

    /**
     * Only sets a flag exposed through getInvalidated; drawing here does not read it.
     */
    fun invalidate() {
        invalidated = true
    }

    /**
     * Draws the pending batch with one drawElements call and resets the batch state. With no quads
     * it does nothing. If the batch's texture has not been created yet, its quads are dropped
     * without drawing, and premultiplied keeps its value.
     */
    fun flush() {
        if (quadCount == 0) return

        if (lastTexture != null) {
            val texture = lastTexture!!
            if (!texture.isCreated) {
                quadCount = 0
                lastTexture = null
                lastClipRect = null
                return
            }
            texture.bindToUnit(0)
        }
        drawCallCount++


        val glEnable = 3042 //3042==GL_BLEND
        GLES20.glEnable(glEnable)
        // Texture id 0 uses normal alpha blending. Any other id, including -1 before the first
        // quad, blends additively with GL_SRC_ALPHA, GL_ONE.
        if (lastTextureId == 0) {
            // When the renderer is invalidated, color and alpha get separate factors: color blends
            // by source alpha, while alpha uses GL_ONE for the source.
            if (renderer.renderInvalidated) {
                val sw = 770 /*GL_SRC_ALPHA*/
                val dw = 771 /*GL_ONE_MINUS_SRC_ALPHA*/
                val sa = 1 /*GL_ONE*/
                val da = 771 /*GL_ONE_MINUS_SRC_ALPHA*/
                GLES20.glBlendFuncSeparate(sw, dw, sa, da)
            } else {
                val s = if (premultiplied) 1 else 770 /* for premultiplied GL_ONE, otherwise GL_SRC_ALPHA*/
                val d = 771 /*GL_ONE_MINUS_SRC_ALPHA*/
                GLES20.glBlendFunc(s, d)
            }
        } else {
            val s = 770 /*GL_SRC_ALPHA*/
            val d = 1 /*GL_ONE*/
            GLES20.glBlendFunc(s, d)
        }
        val clipRect = lastClipRect
        if (clipRect != null && clipRect.getArea() > 0) {
            val glEnable = GLES20.GL_SCISSOR_TEST
            GLES20.glEnable(glEnable)
            val vh = renderer.projectionMatrix[5].toDouble()
            val h: Int = MathUtils.truncateToInt(-2 / vh)

            val iLeft = clipRect.getX().toInt()
            val iBottom = h - clipRect.getY().toInt() - clipRect.getHeight().toInt()
            val iWidth = clipRect.getWidth().toInt()
            val iHeight = clipRect.getHeight().toInt()
            GLES20.glScissor(iLeft, iBottom, iWidth, iHeight)
        }


        // Premultiplied batches switch to the PMA shader. Otherwise the mask shader, if current,
        // is kept, so quads drawn for a mask go through it; any other shader is replaced by the
        // default one.
        if (premultiplied) {
            useShader(getPmaShader())
        } else if (currentShader !== maskShader) {
            useShader(getDefaultShader())
        }
        val shader = checkNotNull(currentShader)
        shader.bind()
        // Only the projection is left for the shader, because the world and matrixBuffer
        // transforms were applied on the CPU.
        shader.setUniformMatrix4("uMVMatrix", renderer.projectionMatrix, 1)
        // copy each vertex position as raw float bits into the first four shorts of the vertex
        for (i in 0 until quadCount * 4) {
            // Each float is split into its low and high 16 bits, low half first. For example, 1.0f
            // has raw bits 0x3F800000 and is stored as 0x0000, then 0x3F80.
            val p = positionData[i * 2].toRawBits()
            val q = positionData[i * 2 + 1].toRawBits()
            val vertexStart: Int = i * 14
            val v = attributeData
            v[vertexStart + 0] = (p and 0xffff).toShort()
            v[vertexStart + 1] = ((p shr 16) and 0xffff).toShort()
            v[vertexStart + 2] = (q and 0xffff).toShort()
            v[vertexStart + 3] = ((q shr 16) and 0xffff).toShort()
        }
        // Draws 6 indices per quad from the fixed index list.
        geometry.drawElements(attributeData, null, 4, 6 * quadCount)

        // Uses the same test as the enable step above, so scissoring stays on only for this batch.
        if (clipRect != null && clipRect.getArea() > 0) {
            val glDisable = GLES20.GL_SCISSOR_TEST
            GLES20.glDisable(glDisable)
        }

        // Batch state is cleared, but lastTextureId and lastBlendKey survive and keep forcing
        // flushes when they change.
        quadCount = 0
        lastTexture = null
        lastClipRect = null
        premultiplied = false
    }

    /**
     * Returns the draw-call count that drawFrame stores, not a quad count.
     */
    fun getPreviousQuadCount(): Int {
        return previousQuadCount
    }

    /**
     * Quads stored during the last completed drawFrame.
     */
    fun getLastSpriteCount(): Int {
        return lastSpriteCount
    }

    fun getInvalidated(): Boolean {
        return invalidated
    }

    /**
     * Renders one frame: it clears the screen, resets the counters, makes the default shader
     * current, draws the visible top-level children in index order, then flushes the final batch.
     * Making the default shader current first keeps a mask shader left from earlier drawing out of
     * the new frame.
     */
    fun drawFrame() {
        val stage = renderer.stage
        checkNotNull(stage)

        spriteCount = 0
        // The clear color's alpha is fixed at 1.
        GLES20.glClearColor(stage.clearColor[0], stage.clearColor[1], stage.clearColor[2], 1.0f)
        val glClear = 16384 /*GL_COLOR_BUFFER_BIT*/
        GLES20.glClear(glClear)
        previousQuadCount = drawCallCount
        drawCallCount = 0

        useShader(getDefaultShader())

        // display list to vertex array
        val children = stage.children
        val size = children.size
        for (i in 0 until size) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawNode(child)
            }
        }

        // The final batch is still pending after the walk and must be drawn before the frame ends.
        flush()
        renderer.onHostResume()
        lastSpriteCount = spriteCount
        spriteCount = 0
    }

    /**
     * Draws a node and its subtree. With a mask, pending quads are flushed, the stencil is
     * cleared, and the mask is drawn with the WITH_DISCARD shader to raise the stencil where the
     * mask covers; the node then draws only where the stencil is above 0. A node can add its own
     * quad or shape and also draw children, because the two type checks below are separate.
     */
    fun drawNode(dob: DisplayObject) {
        val mask: DisplayObject? = dob.mask
        if (mask != null) {
            // Quads queued before the mask must be drawn with the old stencil and shader state.
            flush()

            //1024==GL_STENCIL_BUFFER_BIT
            val glClear = 1024 /*GL_STENCIL_BUFFER_BIT*/
            GLES20.glClear(glClear)

            //1) disable writing to color buffers
            GLES20.glColorMask(false, false, false, true)

            //2) keep the stencil value on failure, increment it where the mask is drawn
            GLES20.glStencilOp(7680 /*GL_KEEP*/, 7680 /*GL_KEEP*/, 7682 /*GL_INCR*/)

            //3) stencil test always passes while drawing the mask
            GLES20.glStencilFunc(519 /*GL_ALWAYS*/, 0, 0)

            //4) enable stencil
            GLES20.glEnable(2960 /*GL_STENCIL_TEST*/)

            useShader(getMaskShader())


            //5) draw mask
            drawNode(mask)
            // Mask quads must reach the stencil before the shader and the stencil test change.
            flush()
            useShader(getDefaultShader())

            //6) enable writing to color buffers
            GLES20.glColorMask(true, true, true, true)

            //7) draw only where the stencil value is above 0
            GLES20.glStencilFunc(513 /*GL_LESS*/, 0, -1)

            // Errors from the stencil setup are only logged.
            val glError = GLES20.glGetError()
            if (glError != 0) {
                val str = GLU.gluErrorString(glError)
                Logger.error("Error: $str")
            }
        }

        if (dob is SolidRect) {
            addQuad(dob)
        } else if (dob is Bitmap2) {
            addTexturedQuad(dob)
        } else if (dob is GlShape) {
            drawRenderable(dob)
        }

        if (dob is CustomDisplayObject) {
            drawCustom(dob)
        } else if (dob is DisplayContainer) {
            drawChildren(dob)
        }

        // The masked content is flushed while the stencil test is still on, then the test is
        // turned off for later nodes.
        if (mask != null) {
            flush()
            val glDisable = GLES20.GL_STENCIL_TEST
            GLES20.glDisable(glDisable)
        }


        if (mask != null) {
            pendingMask = null
            flush()
        }
    }

    /**
     * Each shader getter creates its variant once and caches it; the default variant has no
     * defines.
     */
    private fun getDefaultShader(): Shader {
        if (defaultShader == null) {
            defaultShader = createShader(false, false)
        }
        return defaultShader as Shader
    }

    private fun getPmaShader(): Shader {
        if (pmaShader == null) {
            pmaShader = createShader(true, false)
        }
        return pmaShader as Shader
    }

    private fun getMaskShader(): Shader {
        if (maskShader == null) {
            maskShader = createShader(false, true)
        }
        return maskShader as Shader
    }

    /**
     * Records the shader so that flush can tell which variant is active.
     */
    private fun useShader(shader: Shader) {
        currentShader = shader
        shader.bind()
    }

    companion object
}
