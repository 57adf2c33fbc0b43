package welrivex

import app.theme.Engineer
import script.YachtMover as Script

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

	/** The location's id ([locationId]). */
	var id: String?
		get() = locationId
		set(value) {
			locationId = value
		}

	/** The road, when it is a street. */
	var street: Street?
		get() = road as? Street
		set(value) {
			road = value
		}

	/** The x of the location ([posX]). */
	var worldX: Float
		get() = posX
		set(value) {
			posX = value
		}

	/** The depth of the location ([posZ]). */
	var worldZ: Float
		get() = posZ
		set(value) {
			posZ = value
		}

	private var busy = false

	/** Taken by a man (e.g. a chair someone sits on). */
	fun isBusy(): Boolean = busy

	fun setBusy(value: Boolean) {
		busy = value
	}

	/** The script that brings [man] into the location; null when he just stands there. */
	open fun createEnterScript(man: Engineer): Script? = null

	/** The script that takes [man] out of the location, [distance] far. */
	open fun createExitScript(man: Engineer, distance: Float): Script? = null

	/** [man] arrives: he stands at the location, facing its direction, and it is taken. */
	open fun add(man: Engineer) {
		man.worldX = position
		if (!posZ.isNaN()) man.worldZ = posZ
		if (direction != 0) man.direction = direction
		busy = true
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
