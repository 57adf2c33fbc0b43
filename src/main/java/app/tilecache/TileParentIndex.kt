/*
 * Records which child tiles belong to each parent tile in two maps that share one key, built from
 * the parent's x, y, z, time and layer id. addChild ignores a child already listed under that
 * parent, and removeParent drops both entries together. findParent scans every child list in hash
 * order, so a child added under several parents yields whichever list is met first. All methods
 * lock the instance.
 */
package app.tilecache

import map.radar.TileParams

/** parent tile -> its child tiles map */
class TileParentIndex {

    private val childrenByKey = HashMap<String, ArrayList<TileParams>>()
    private val parentsByKey = HashMap<String, TileParams>()

    @Synchronized
    fun findParent(child: TileParams?): TileParams? {
        for (key in childrenByKey.keys) {
            val tiles = childrenByKey[key]!!
            if (tiles.contains(child)) {
                return parentsByKey[key]
            }
        }
        return null
    }

    @Synchronized
    fun getChildren(parent: TileParams): List<TileParams>? {
        val key = buildKey(parent)
        return childrenByKey[key]
    }

    @Synchronized
    fun addChild(parent: TileParams, child: TileParams) {
        val key = buildKey(parent)
        val tiles = childrenByKey[key] ?: ArrayList()
        if (tiles.contains(child)) return
        tiles.add(child)
        childrenByKey[key] = tiles
        parentsByKey[key] = parent
    }

    @Synchronized
    fun removeParent(parent: TileParams) {
        val key = buildKey(parent)
        childrenByKey.remove(key)
        parentsByKey.remove(key)
    }

    companion object KeyBuilder {
        // lookup key of a parent tile
        private fun buildKey(p: TileParams): String {
            return "x=" + p.x + ",y=" + p.y + ",z=" + p.z + ",time=" + p.time + ",layer=" + p.layer.id
        }
    }
}
