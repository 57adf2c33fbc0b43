package sampling

import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import util.FloatRange
import util.IntRange
import core.Logger

object RandomUtils {
	@JvmStatic
	fun randomIndex(items : Array<out Any?>) : Int {
		// Uses the shared default Random, unlike the seeded pool; an empty array throws on access.
		return floor( Random.nextFloat() * items.size).toInt()
	}

	@JvmStatic
	fun randomElement(items : Array<Any?>) : Any? {
		return items[randomIndex(items)]
	}

	private fun randomIndex(values: IntArray) : Int {
		return floor(Random.nextFloat() * values.size).toInt()
	}

	@JvmStatic
	fun randomElement(values: IntArray) : Int {
		return values [ this.randomIndex(values) ]
	}

	@JvmStatic
	fun randomIndex(list : List<Any?>) : Int {
		return floor (Random.nextFloat() * list.size).toInt()
	}

	@JvmStatic
	fun randomElement(list: List<Any?>) : Any? {
		return list[this.randomIndex(list)]
	}

	@JvmStatic
	fun weightedIndex(weights: FloatArray, total: Float = Float.NaN): Int {
		var sumRand = total
		if (sumRand.isNaN()) {
			sumRand = 0.0f
			for (w in weights) sumRand += w
		}
		// Walks cumulative weights; float rounding can leave r above 0 after the loop, so the last
		// index is the fallback.
		var r = Random.nextFloat() * sumRand
		val n = weights.size
		for (i in 0 until n) {
			r -= weights[i]
			if (r <= 0.0f) return i
		}
		return n - 1
	}

	/**
	 * Gaussian sample centered on 0.5
	 * @return a value in [0, 1)
	 */
	@JvmStatic
	fun nextGaussian() : Float {
		var x : Float
		var y : Float
		var r2: Float
		val d : Float
		do {
			// generate a random point inside a circle
			//  between -1.0 and +1.0
			x = 2f * Random.nextFloat() - 1f
			y = 2f * Random.nextFloat() - 1f
			r2 = x*x + y*y
		} while (r2 == 0f || r2 > 1f)       //  loop executes ~1.273 times, on average.
		// d = sqrt( (-2.f ln r) / r)
		d = sqrt(-2f * ln(r2) / r2)
		/*
		now the trick
		x1 = x * d
		y1 = y * d
		As it turns out, the two values generated in this manner will be independent normally distributed
		standard deviation (sigma) equal to 1 and mean (mu) equal to zero.
		To concentrate 99.7% of the values inside the [0:1] interval, we need six sigma
		 */     var gaussValue =  x * d / 6f + 0.5f      // 0.5f is the mean
		// Values outside [0, 1), about 0.3% of draws, are redrawn recursively rather than clamped.
		if (gaussValue < 0f || gaussValue >= 1f) gaussValue = nextGaussian()    // exclude failed
		return gaussValue
	}

	/**
	 * @return a float between rMin(inclusive) and rMax(exclusive)
	 */
	@JvmStatic
	fun sampleRange(range: FloatRange, t: Float = Float.NaN): Float {
		return interpolate(
			range.min, range.max,
			if (t.isNaN()) Random.nextFloat() else t
		)
	}

	fun interpolateLong(from: Long, to: Long, t: Float = Float.NaN): Long {
		// Interpolating to to+1 and flooring makes both ends inclusive: 3..5 spans [3, 6) and
		// floors to 3, 4 or 5.
		val interpolate = interpolate(
			from.toFloat(), to + 1f,
			t
		)
		return (floor(interpolate.toDouble())).toLong()
	}

	@JvmStatic
	fun interpolate(from: Float, to: Float, t: Float = Float.NaN): Float {
		return from + (if (t.isNaN()) Random.nextFloat() else t) * (to - from)
	}

	@JvmStatic
	fun interpolateInt(from: Int, to: Int, t: Float = Float.NaN): Int {
		val interpolate = interpolate(
			from.toFloat(), to + 1f,
			t
		)
		return (floor(interpolate.toDouble())).toInt()
	}

	/** An int from from..to, both ends included. */
	@JvmStatic
	fun uniformInt(from: Int, to: Int): Int = interpolateInt(from, to)

	/**
	 * @return an integer between min and max, both inclusive
	 */
	@JvmStatic
	fun sampleIntRange(range: IntRange): Int {
		// Goes through Long so max+1 cannot overflow Int at Int.MAX_VALUE.
		return interpolateLong(range.min.toLong(), range.max.toLong()).toInt()
	}

	/**
	 * @return a long between min and max, both inclusive
	 */
	@JvmStatic
	fun sampleLongRange(range: FloatRange): Long {
		return interpolateLong(range.min.toLong(), range.max.toLong())
	}

	/**
	 * Non-uniform random value following a power distribution
	 * @return inclusive rMin, exclusive rMax
	 */
	@JvmStatic
	fun samplePower(range: FloatRange, power: Float): Float {
		val e = Random.nextFloat()
		// Inverse-CDF sampling of density proportional to x^power; power = -1 divides by zero.
		val predicted =
			e * (range.max.pow(power + 1) - range.min.pow(power + 1)) +
					range.min.pow(power + 1)
		return predicted.pow(1 / (power + 1))
	}

	@JvmStatic
	fun weightedChoice(a: List<WeightedCode>, sumRand: Float = Float.NaN): Any? {

		var sumR = sumRand
		var r = 0f

		if (sumR.isNaN()) {
			sumR = 0f
			for (i in a.indices) {
				sumR += a[i].getWeight()
			}
		}
		r = Random.nextFloat() * sumR
		var probabilityCode: WeightedCode? = null
		// Accumulates a trace only for the exception message.
		var b = ""

		for (i in a.indices) {
			probabilityCode = a[i]
			r = r - probabilityCode.getWeight()
			b += "$i, probabilityCode=$probabilityCode, r=$r\n"
			if (r <= 0f) {
				return probabilityCode.getCode().run()
			}
		}
		// Reached only if float rounding leaves r positive after subtracting every weight, or the
		// list is empty.
		throw IllegalStateException("sum=" + sumR + ", r=" + r + ", a.size()=" + a.size + ", log...\n" + b)
	}

	/**
	 * Seed derived from the minutes elapsed in the day of [now]:
	 * floor(minutes / minutesInterval) / 1440
	 */
	@JvmStatic
	fun minuteIntervalSeed(now: Long, minutesInterval: Float) : Float {
		// Milliseconds since midnight UTC; a negative now gives a negative remainder, hence the
		// range check.
		var seedValue = (now % (60 * 60 * 24 * 1000L)).toFloat()
		seedValue /= 60000   // removed seconds
		// With minutesInterval 15 at 10:07: floor(607 / 15) = 40, 40 / 1440 ≈ 0.0278; intervals
		// above 1 keep the result well below 1.
		val min = (floor ( seedValue.toDouble () / minutesInterval) / 1440).toFloat() // convert to float between 0 and 1
		if (min < 0 || min > 1) {
			Logger.warn("getMinuteIntervalSeed(), unexpected seed value, seed = $min")
		}
		return min
	}

	/**
	 * Taken entries are nulled out; scanning forward wraps around, and when all are null it
	 * returns null.
	 */
	fun drawUniqueString(list: MutableList<String?>): String? {
		var index = randomIndex(list as MutableList<Any?>)
		var photoID = list[index]
		for (i in list.indices) {
			if ( photoID == null ) {  // is it already taken
				index = ( index + 1 ) % list.size
				photoID = list[ index ]
			}
		}
		list[index] = null
		return photoID
	}

	fun uniform(from: Float, to: Float) : Float {
		return interpolate(from, to)
	}


	/** An int from from..to, both ends included, drawn from Random2.generator. */
	@JvmStatic
	fun randomInt(from: Int, to: Int): Int {
		return from + floor(random.Random2.generator.nextFloat() * (to - from + 1)).toInt().coerceAtMost(to - from)
	}

	@JvmStatic
	@JvmName("randomStringElement")
	fun randomElement(items: Array<String>): String {
		return items[floor(random.Random2.generator.nextFloat() * items.size).toInt()]
	}

	/** One of [items] (e.g. a colour of a palette), each as likely; drawn from Random2. */
	@JvmStatic
	@JvmName("randomIntElement")
	fun randomElement(items: Array<Int>): Int {
		return items[floor(random.Random2.generator.nextFloat() * items.size).toInt()]
	}

	/** One entry of [list], each as likely, as the type the caller takes it for; drawn from Random2. */
	@JvmStatic
	@Suppress("UNCHECKED_CAST")
	fun <T> randomEntry(list: List<*>): T {
		return list[floor(random.Random2.generator.nextFloat() * list.size).toInt()] as T
	}


	/** A float in [from, to) drawn from Random2 (seedable). */
	@JvmStatic
	fun between(from: Float, to: Float): Float = from + random.Random2.nextFloat() * (to - from)

	@JvmStatic
	fun floatBetween(from: Float, to: Float): Float = between(from, to)

	/** A float in [range.min, range.max) drawn from Random2 (seedable). */
	@JvmStatic
	fun floatIn(range: FloatRange): Float = between(range.min, range.max)

	/** A float in [from, to) drawn from Random2 (seedable), as floatBetween. */
	@JvmStatic
	fun randomRange(from: Float, to: Float): Float = between(from, to)

	fun range(from: Float, to: Float): Float = between(from, to)

	/** A float in [from, to) (as between). */
	@JvmStatic
	fun random(from: Float, to: Float): Float = between(from, to)

	@JvmStatic
	fun randomFloatBetween(from: Float, to: Float): Float = between(from, to)

	/** An int from from..to, both ends included (see randomInt). */
	@JvmStatic
	fun randomRange(from: Int, to: Int): Int = randomInt(from, to)

	/** A float in [range.min, range.max) (see floatIn). */
	@JvmStatic
	fun randomInRange(range: FloatRange): Float = floatIn(range)

	/** An index picked with the given weights (see weightedIndex). */
	@JvmStatic
	fun randomWeightedIndex(weights: FloatArray): Int = weightedIndex(weights)

	/** An int from from..to, both ends included (see randomInt). */
	@JvmStatic
	fun getRandomInt(from: Int, to: Int): Int = randomInt(from, to)

	/** An int from from..to, both ends included (see randomInt). */
	@JvmStatic
	fun randomInRange(from: Int, to: Int): Int = randomInt(from, to)

	/** A float in [from, to) (see between). */
	@JvmStatic
	fun getRandomNumber(from: Float, to: Float): Float = between(from, to)

	/** A float in [from, to) (see between). */
	@JvmStatic
	fun randomFloat(from: Float, to: Float): Float = between(from, to)
}

/** A value of [range] drawn at random ([RandomUtils.sampleRange]). */
fun sampleRange(range: FloatRange): Float = RandomUtils.sampleRange(range)
