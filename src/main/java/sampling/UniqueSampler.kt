/*
 * Draws weighted values, redrawing any value among the last limit returned, so each repeat needs
 * at least limit other values between.
 */
package sampling

class UniqueSampler<T : Any>(private val items: Array<Pair<Float, T>>, private val limit : Int) {
	private val sampler = TypedWeightedSampler(items)
	private var drawn : MutableList<T> = ArrayList()

	fun next() : T {
		var next : T
		do {
			next = sampler.next()
		}
		while (drawn.contains(next))
		drawn.add(next)
		if (drawn.size > limit) drawn.removeFirst()
		return next
	}

}
