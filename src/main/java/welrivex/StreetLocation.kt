package welrivex

import man.Engineer
import script.Script

/**
 * A named point on a road; NaN positions mean the value is unset.
 */
open class StreetLocation {
	@JvmField var locationId: String? = null
	@JvmField var road: Road? = null
	var lane: Lane? = null
	var anchor = -1
	var enabled = false
	@JvmField var posX = Float.NaN
	var xOffset = Float.NaN
		private set
	@JvmField var posZ = Float.NaN
	@JvmField var direction = 0

	/**
	 * On a street, a MIN_X or MAX_X anchor pins the position to that end of the street; otherwise
	 * posX is used. Any other road returns posZ.
	 */
	val position: Float
		get() {
			val p: Float
			val street = road
			if (street is Street) {
				p = if (anchor == MIN_X || anchor == MAX_X) {
					// this way spawn point position will be on the left or right end of the street
					if (anchor == MIN_X) street.minX else street.maxX
				} else {
					posX
				}
			} else {
				p = posZ // здесь posX?
			}
			return p
		}

	open fun createActivity(man: Engineer): Script? {
		return null
	}
	
	open fun onAttach() {
	}
	
	open fun onDetach() {
	}
	
	override fun toString(): String {
		var s = ""
		val street = road
		if (street is Street) {
			s = "street, id=" + street.id
			s = s + ", x=" + posX + ", anchor=" + anchor + ", direction=" + direction
		} else if (street is Avenue) {
			s = "avenue, id=" + street.id
			s = s + ", z=" + posZ + ", anchor=" + anchor + ", direction=" + direction
		}
		return s
	}

	companion object {
		const val MIN_X = 1
		const val MAX_X = 2
	}
}
