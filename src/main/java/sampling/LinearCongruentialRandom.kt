package sampling

import kotlin.math.floor
import kotlin.random.Random
import core.Logger

class LinearCongruentialRandom(seed: Float) {
	private var seed : Float = 0f

	/**
	 * Initializes the generator with the given seed, see [setSeed].
	 */
	init {
		this.setSeed(seed)
	}

	/**
	 * Advances the state with the formula
	 * `seed = (16807 * seed)%2147483647` and returns the new state.
	 */
	private fun nextState() : Float {
		// MAX_VALUE = 2**31-1
		seed = ((16807.toDouble() * seed) % Int.MAX_VALUE).toFloat()
		return seed
	}

	fun nextFloat(): Float {
		// Divides by the modulus, giving a value in (0, 1) while the state stays nonzero.
		return this.nextState() / Int.MAX_VALUE
	}

	operator fun next(): Float {
		return this.nextFloat()
	}

	/**
	 * Sets the integer seed of the instance
	 *
	 * @param seed the integer value to set the seed. If seed < 0 || seed > Integer.MAX_VALUE then
	 * a random value is used instead
	 */
	fun setIntSeed(seed: Float) {
		var seedPosition = seed
		// Out-of-range seeds get a random value in [0, 1), which after the +1 starts the state
		// between 1 and 2.
		if (seed < 0 || seed > Int.MAX_VALUE) {
			Logger.warn("RandomGenerator.setIntSeed(). Unexpected seed value. seed=$seed, seed is assigned random value")
			seedPosition = Random.nextFloat()
		}
		// The +1 keeps a zero seed from locking the multiplicative generator at 0.
		this.seed = seedPosition + 1
	}

	/**
	 * Sets the float seed of the instance; a seed outside [0, 1) or NaN is replaced by a random value
	 */
	fun setSeed(seed: Float) {
		var seedPosition = seed
		if (seedPosition.isNaN()) {
			seedPosition = Random.nextFloat()
		}
		// Example: seed 0.5 becomes floor(0.5 * 2147483647) = 1073741823, then state 1073741824.
		if (seedPosition < 0 || seedPosition >= 1) {
			Logger.warn("RandomGenerator.setSeed(). Unexpected seed value. seed=$seedPosition, seed instanceof assigned random value")
			seedPosition = Random.nextFloat()
		}
		setIntSeed(floor(seedPosition * Int.MAX_VALUE).toInt().toFloat())
	}

	companion object
}
