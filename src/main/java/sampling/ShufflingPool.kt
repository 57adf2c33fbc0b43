/*
 * Hands out indices from 0 until size in random order, drawn with a LinearCongruentialRandom built
 * from the seed. Each drawn index moves from pool to recent, and recent returns its oldest entries
 * to pool once it reaches the elimination limit, so an index cannot repeat until enough other
 * draws have passed.
 */
package sampling

import kotlin.math.floor

/**
 * Draws indices from 0 until [size]. Drawn indices are held back and only returned
 * to the pool after enough further draws (`limit`, or `windowSize` for the first round).
 */
class ShufflingPool(private val size: Int, limit: Int = -1, windowSize: Int = -1, seed: Float = Float.NaN) {
	private var limit: Int = limit
	private var windowSize: Int = -1
	private lateinit var pool : ArrayList<Int>
	private val recent = ArrayList<Int>()
	private var recycling = true
	private val random = LinearCongruentialRandom(seed)

	init {
		if (limit == -1 || limit > size) {
			this.limit = size
		}
		this.windowSize = minOf(windowSize, size)
		// The window is kept only if it is larger than limit; for example, size 10, limit 3,
		// window 6 gives 6 distinct first draws.
		if (this.limit != -1 && this.windowSize <= this.limit)
			this.windowSize = -1
		this.fillPool()
	}

	private fun fillPool() {
		pool = ArrayList ( this.size )
		for (i in 0 until this.size) {
			pool.add(i)
		}
	}

	fun next(): Int {
		if (this.size == -1) return -1
		val random = random.nextFloat()
		val i = random * pool.size
		val index = floor(i).toInt()
		val poolElement = pool[index]
		var eliminationLimit = limit
		if (recycling && windowSize != -1) eliminationLimit = windowSize
		if (eliminationLimit != -1) {
			pool.removeAt(index)
			recent.add(poolElement)
			if (recent.size >= eliminationLimit) {
				if (recycling) {
					// In that example, the first round returns the four oldest entries, leaving 2
					// in recent, then one per draw.
					while (recent.isNotEmpty() && (limit == -1 || recent.size >= limit)) {
						val recentElement = recent.removeAt(0)
						pool.add(recentElement)
					}
					recycling = false
				} else {
					val recentElement = recent.removeAt(0)
					pool.add(recentElement)
				}
			}
		}
		return poolElement
	}

}
