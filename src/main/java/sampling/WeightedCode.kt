/*
 * Pairs a weight with a Task2 that RandomUtils.weightedChoice runs when picked.
 */
package sampling

import task.Task2

class WeightedCode(private var weight: Float, private var code: Task2) {
	fun getCode() = code
	fun getWeight(): Float = weight
}
