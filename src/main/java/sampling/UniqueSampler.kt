package sampling

/**
 * Draws weighted items while refusing any of the last limit results; if fewer than limit+1
 * distinct items exist, next loops forever.
 */
class UniqueSampler(private val items: Array<Pair<Float, Any>>, private val limit : Int) {
	private val sampler = WeightedSampler(items)
	private var drawn : MutableList<Any?> = ArrayList()

	fun next() : Any? {
		var next : Any?
		do {
			next = sampler.next()
		}
		while (drawn.contains(next))
		drawn.add(next)
		// Evicting the oldest keeps at most limit recent values blocked.
		if (drawn.size > limit) drawn.removeFirst()
		return next
	}

}
