package graph

import app.gfx.Vec2
import kotlin.math.sqrt

/**
 * A graph of routes over a landscape: numbered nodes at ground points (x, depth) joined by
 * two-way edges, along which actors walk.
 */
class RouteGraph {
    /** The nodes by id. */
    val nodes = LinkedHashMap<Int, Node>()
    private val edges = ArrayList<Edge>()

    class Node(val id: Int, position: Vec2) {
        @get:JvmName("positionValue")
        val position: Vec2 = position

        fun getPosition(): Vec2 = position

        fun position(): Vec2 = position

        fun getPoint(): Vec2 = position
    }

    class Edge(val from: Int, val to: Int) {
        fun getStart(): Int = from

        fun getEnd(): Int = to
    }

    /** Adds (or replaces) node [id] at [position]. */
    fun addNode(id: Int, position: Vec2) {
        nodes[id] = Node(id, position)
    }

    fun addEdge(from: Int, to: Int) {
        edges.add(Edge(from, to))
    }

    /** The number of edges. */
    fun getSize(): Int = edges.size

    fun getEdge(i: Int): Edge? = edges.getOrNull(i)

    fun node(id: Int): Node? = nodes[id]

    fun getNode(id: Int): Node = checkNotNull(nodes[id]) { "RouteGraph, no node $id" }

    fun nodeAt(id: Int): Node = getNode(id)

    /** Node [id] as a spot of the landscape (see [Node.getPoint]). */
    fun getSpot(id: Int): Node = getNode(id)

    fun getPoint(id: Int): Node = getNode(id)

    fun target(id: Int): Node = getNode(id)

    /** Of the nodes [ids], the one nearest to [p]; -1 when there are none. */
    fun findClosestNode(p: Vec2, ids: List<Int>): Int {
        var best = -1
        var bestD = Float.MAX_VALUE
        for (id in ids) {
            val d = getNode(id).position.subtract(p).lengthSquared()
            if (d < bestD) {
                bestD = d
                best = id
            }
        }
        return best
    }

    /** The edge nearest to [p] (distance to the segment); null when there are none. */
    fun findEdge(p: Vec2): Edge? {
        var best: Edge? = null
        var bestD = Float.MAX_VALUE
        for (e in edges) {
            val d = distanceToSegment(p, getNode(e.from).position, getNode(e.to).position)
            if (d < bestD) {
                bestD = d
                best = e
            }
        }
        return best
    }

    /**
     * The shortest path (by length) from node [from] to node [to], both included; empty when [to]
     * can't be reached.
     */
    fun findPath(from: Int, to: Int): IntArray {
        if (!nodes.containsKey(from) || !nodes.containsKey(to)) return IntArray(0)
        val dist = HashMap<Int, Float>()
        val prev = HashMap<Int, Int>()
        val open = HashSet<Int>()
        dist[from] = 0f
        open.add(from)
        while (open.isNotEmpty()) {
            val u = open.minByOrNull { dist.getValue(it) }!!
            open.remove(u)
            if (u == to) break
            val du = dist.getValue(u)
            for (e in edges) {
                val v = when (u) {
                    e.from -> e.to
                    e.to -> e.from
                    else -> continue
                }
                val d = du + getNode(u).position.subtract(getNode(v).position).length()
                if (d < (dist[v] ?: Float.MAX_VALUE)) {
                    dist[v] = d
                    prev[v] = u
                    open.add(v)
                }
            }
        }
        if (!dist.containsKey(to)) return IntArray(0)
        val path = ArrayList<Int>()
        var n: Int? = to
        while (n != null) {
            path.add(0, n)
            n = prev[n]
        }
        return path.toIntArray()
    }

    /** A typed region of the ground (e.g. 2: where the ground's depth is limited), a polygon of ground points. */
    class Area(val type: Int, val points: List<Vec2>) {
        fun contains(p: Vec2): Boolean {
            var inside = false
            var j = points.size - 1
            for (i in points.indices) {
                val a = points[i]
                val b = points[j]
                if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside
                j = i
            }
            return inside
        }
    }

    val areas = ArrayList<Area>()

    fun addArea(type: Int, points: List<Vec2>) {
        areas.add(Area(type, points))
    }

    /** The type of the area at [p]; 0 outside every area. */
    fun getAreaType(p: Vec2): Int = areas.firstOrNull { it.contains(p) }?.type ?: 0

    /** The point of the routes nearest to [p] (p itself when there are no routes). */
    fun getGroundPoint(p: Vec2): Vec2 {
        var best = p
        var bestD = Float.MAX_VALUE
        for (e in edges) {
            val a = getNode(e.from).position
            val ab = getNode(e.to).position.subtract(a)
            val len2 = ab.lengthSquared()
            val t = if (len2 == 0f) 0f else (p.subtract(a).dot(ab) / len2).coerceIn(0f, 1f)
            val q = a.add(ab.scale(t))
            val d = p.subtract(q).lengthSquared()
            if (d < bestD) {
                bestD = d
                best = q
            }
        }
        return best
    }

    private fun distanceToSegment(p: Vec2, a: Vec2, b: Vec2): Float {
        val ab = b.subtract(a)
        val len2 = ab.lengthSquared()
        val t = if (len2 == 0f) 0f else (p.subtract(a).dot(ab) / len2).coerceIn(0f, 1f)
        return sqrt(p.subtract(a.add(ab.scale(t))).lengthSquared())
    }
}
