package route

import app.gfx.Vec2
import graph.RouteGraph

/** The id of the node nearest to [p]; -1 when the graph has no nodes. */
fun RouteGraph.findNearestNodeId(p: Vec2): Int =
    nodes.values.minByOrNull { it.position.subtract(p).lengthSquared() }?.id ?: -1
