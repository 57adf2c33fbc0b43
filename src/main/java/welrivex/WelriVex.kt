/*
 * Runs a street scene as a landscape part. setupRoads scales the roads by globalScale and links
 * them through their intersections. onAttached builds and starts the controllers, and addActor and
 * removeActor keep the actor list, the container's children and the men or traffic controller in
 * step. Locations, benches and spawn points are kept in lists and in a map by id, and touches on
 * the stage make nearby creatures react. onDetachShallow disposes the actors before the
 * controllers, and onDispose clears the registries and cancels the pending task.
 */
package welrivex

import ambient.Updatable
import app.welrivex.cafe.CafeManager
import core.DebugFlags
import core.Logger
import app.theme.Engineer as Creature
import street.creature.StreetCreatureContext as CreatureContext
import landscape.LandscapePart
import landscape.ParticleFader
import app.theme.Engineer
import math.MathUtils as MathUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.removeFunction
import rs.lib.mp.event.subscribe
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.gl.actor.ActorUtils
import rs.lib.mp.pixi.Point2 as Point
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SpriteTree
import seating.Bench
import seating.SpecialBench
import seating.SeatArea
import town.street.BikeController
import rs.lib.mp.task.Task
import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import app.street.actor.TrafficActor as Car
import traffic.CarStreet
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.random.Random
import welrivex.TrafficController
import welrivex.VisitorActor as Gate

/**
 * Subclasses must supply createSceneryController and may override the other create hooks and
 * onCommand.
 */
abstract class WelriVex(path: String?) : LandscapePart(path) {

	lateinit var creatureContext: CreatureContext
	lateinit var roads: List<Road>
	lateinit var intersections: List<Intersection>
	/**
	 * Indices into roads, not into streets, of streets that are not CarStreet; setupRoads fills
	 * this list.
	 */
	lateinit var manStreetIndices: MutableList<Int>
	/**
	 * Indices into roads of the CarStreet roads.
	 */
	lateinit var carStreetIndices: MutableList<Int>
	@JvmField var enabled = false
	/**
	 * onAttached builds the controllers only when this is non-null, and onDispose cancels it.
	 */
	@JvmField var pendingTask: Task? = null
	lateinit var actorsSpriteTree: SpriteTree
	/**
	 * This is assigned only when onAttached gets past the pendingTask check, so every use below
	 * first tests isInitialized.
	 */
	lateinit var menController: OverflowMenuViewModel
	/**
	 * Holds exactly the actors parented to the container, which checkActorParent verifies.
	 */
	private val actors = ArrayList<LandscapeActor>()
	@JvmField var streets = ArrayList<Street>()
	@JvmField var avenues = ArrayList<Avenue>()
	/**
	 * Filled by registerLocation, where a second location with the same id replaces the first.
	 */
	private val locationsById = HashMap<String, StreetLocation>()
	@JvmField var entrances = ArrayList<Gate>()
	@JvmField var spawnPoints = ArrayList<Gate>()
	@JvmField var benches = ArrayList<Bench>()
	@JvmField var specialBenches = ArrayList<Bench>()
	@JvmField var updatables = ArrayList<Updatable>()
	/**
	 * Refreshed from the landscape info on attach and on every update.
	 */
	var trafficSide = 2
		private set
	@JvmField var scale = Float.NaN
	var backgroundLayer: CafeManager? = null
	// Traffic controller
	var trafficController: TrafficController? = null
		private set

	var busStopController: BusStopController? = null
		private set
	var signalController: SignalController? = null
		private set
	var trafficLightController: TrafficLightController? = null
		private set
	var pedestrianController: PedestrianController? = null
		private set
	var benchController: BenchController? = null
		private set
	private var sceneryController: SceneryController? = null

	/** The street's still life (its scenery controller), while the street is attached. */
	val sceneController: SceneryController?
		get() = sceneryController
	var bikeController: BikeController? = null
		private set
	/** The street's seating areas. */
	@JvmField var areas = ArrayList<SeatArea>()

	/** The street's crosswalks, left to right. */
	val crosswalks: List<Crosswalk>
		get() = avenues.filterIsInstance<Crosswalk>().sortedBy { it.minX }
	/**
	 * The crosswalks are filtered and sorted again on each read.
	 */
	val leftCrossing: Crosswalk?
		get() = crosswalks.firstOrNull()
	val rightCrossing: Crosswalk?
		get() = crosswalks.lastOrNull()
	/**
	 * With 3 crosswalks this is index 1 and with 4 it is index 2; it is null when there are none.
	 */
	val middleCrossing: Crosswalk?
		get() = crosswalks.let { it.getOrNull(it.size / 2) }
	var scheduler: ParticleFader? = null
		private set
	private var detaching = false

	/** The landscape's context: its calendar, day and night, light and weather. */
	val environment: ColorTransformHelper
		@JvmName("environmentValue") get() = context


	protected open fun createTrafficController(): TrafficController? {
		return null
	}
	protected open fun createMenController(): OverflowMenuViewModel {
		return OverflowMenuViewModel(this)
	}
	protected open fun createPedestrianController(): PedestrianController? {
		return PedestrianController(this)
	}

	protected abstract fun createSceneryController(): SceneryController?

	init {
		// These flags live in the companion object, so the values set here are shared by every
		// instance.
		if (DebugFlags.isDebug) {
			val flagsEnabled = defaultFlagsEnabled
			createControllers = flagsEnabled
			initMenController = flagsEnabled
			initTrafficController = flagsEnabled
		}
	}

	/**
	 * Disposing an actor removes it here, and removeActor also unregisters this listener.
	 */
	private val actorDisposedListener = object: EventListener<Any> {
		override fun onEvent(e: Any) {
			val actor = (e as Actor2dEvent).actor as LandscapeActor
			removeActor(actor)
		}
	}

	/**
	 * The container, creature context, fader and traffic side are always set up. Without a pending
	 * task the method returns before any controller exists. Each controller is created, started
	 * and stored, but the pedestrian and scenery controllers come from overridable hooks and may
	 * be null.
	 */
	override fun onAttached() {
		ActorUtils.setupContainer(getContainer())
		val landscapeView = landscapeView
		creatureContext = CreatureContext(this)
		scheduler = ParticleFader(landscapeView)
		updateTrafficSide()
		if (pendingTask == null) {
			return
		}

		menController = createMenController()
		if (initMenController) {
			menController.activate()
		}
		trafficController = createTrafficController()
		if (initTrafficController) {
			trafficController?.play()
		}
		if (createControllers) {
			val busStops = BusStopController(this)
			busStops.start()
			this.busStopController = busStops

			val signals = SignalController(this)
			signals.start()
			this.signalController = signals

			val trafficLights = TrafficLightController(this)
			trafficLights.start()
			this.trafficLightController = trafficLights
			val pedestrians = createPedestrianController()
			this.pedestrianController = pedestrians
			pedestrians?.start()

			val benchControl = BenchController(this)
			benchControl.start()
			this.benchController = benchControl

			val bikes = BikeController(this)
			bikes.start()
			this.bikeController = bikes

			val scenery = createSceneryController()
			this.sceneryController = scenery
			scenery?.start()
		}

		backgroundLayer?.updateVases()
		landscapeView.landscape.requireStage().onMotion.subscribe(::onStageMotion)
	}

	private fun onStageMotion(event: RsMotionEvent) {
		// The event is marked consumed even when it is ignored below.
		event.consumed = true
		if (!event.isDown() || event.isCanceled()) return
		val p = Point(event.x, event.y)
		// Converts the point into container coordinates in place.
		getContainer().globalToLocal(p, p)
		scaleNearbyActors(p)
	}

	// creatures within 150 units of the touch point react, the stronger the closer they are
	private fun scaleNearbyActors(p: Point) {
		// Collects creatures that are not busy, then adds the men sitting in backgroundLayer's
		// seats.
		val list = ArrayList<Creature>()
		for (actor in actors) {
			if (actor is Creature && !actor.isBusy()) {
				list.add(actor)
			}
		}
		val seats = backgroundLayer?.seats
		if (seats != null) {
			for (seat in seats) {
				val man = seat.man
				if (man != null) {
					list.add(man)
				}
			}
		}
		for (creature in list) {
			val distance = MathUtil.distance(p.x, p.y, creature.x, creature.y)
			if (distance < 150f) {
				val radius = 150f
				val closeness = radius - distance
				// Example: at distance 50 the closeness is 100, so the speed is 2 + 40·100/150 ≈
				// 28.7 and the reaction distance is about 66.7.
				creature.setReactionSpeed(2 + 40f * closeness / radius)
				creature.setReactionDistance(closeness * 100f / radius)
				creature.setReactionRadius(150f)
				creature.startReaction()
			}
		}
	}

	private fun updateTrafficSide() {
		val manifest = context2.landscape.requireInfo()
		trafficSide = manifest.trafficSide
	}

	override fun onDispose() {
		locationsById.clear()
		spawnPoints.clear()
		for (updatable in updatables) {
			updatable.dispose()
		}
		backgroundLayer?.dispose()
		backgroundLayer = null

		pendingTask?.cancel()
		pendingTask = null
	}

	override fun onUpdate(delta: TimeDelta) {
		updateTrafficSide()
	}

	fun addActor(actor: LandscapeActor) {
		// Set during onDetachShallow, so an actor added while actors are torn down fails at once.
		if (detaching) throw RuntimeException("addActor() called while detaching")

		val index = actors.indexOf(actor)
		if (index != -1) {
			// Adding the same actor twice throws rather than duplicating it.
			throw RuntimeException("WelriVex.addActor(), actor is already added, skipped")
		}
		actors.add(actor)
		getContainer().addChild(actor)

		if (actor is Engineer) {
			if (::menController.isInitialized) menController.add(actor)
		} else if (actor is Car) {
			// A car needs a traffic controller, and checkNotNull throws IllegalStateException when
			// there is none.
			checkNotNull(trafficController).add(actor)
		}

		// However the actor is disposed, it leaves the list through actorDisposedListener.
		actor.onDisposed.addListener(actorDisposedListener)
	}

	fun addBench(bench: Bench) {
		if (bench is SpecialBench) {
			specialBenches.add(bench)
		}
		benches.add(bench)
	}

	fun addStreetLocation(location: Gate) {
		entrances.add(location)
		registerLocation(location)
	}

	fun addSpawnPoint(location: Gate) {
		spawnPoints.add(location)
		registerLocation(location)
	}

	fun registerLocation(location: StreetLocation) {
		// locationId must be set, or checkNotNull throws IllegalStateException.
		locationsById.put(checkNotNull(location.locationId), location)
	}

	/**
	 * Takes the last actor on each pass, for as many passes as the list had entries. removeActor
	 * must shrink the list by exactly one, or this throws. An actor that is already disposed only
	 * logs a warning before it is disposed again.
	 */
	fun disposeActors() {
		val length = actors.size
		for (i in 0 until length) {
			val actor = actors[actors.size - 1]
			if (actor.isDisposed()) {
				Logger.warning("actor is disposed, actor=" + actor)
			}
			val actorsBefore = actors.size
			removeActor(actor)
			val actorsAfter = actors.size
			if (actorsBefore - 1 != actorsAfter) throw RuntimeException("unexpected actors count on dispose")
			actor.dispose()
		}
		actors.clear()
	}

	fun findStreetAt(z: Float): Street? {
		for (r in roads) {
			if (!(r is Street)) continue
			// Returns the first street whose z range holds z, bounds included; avenues are
			// skipped.
			if (z <= r.maxZ && z >= r.minZ) return r
		}
		return null
	}

	fun getLocationById(id: String): StreetLocation? {
		return locationsById[id]
	}

	fun containsBench(bench: Bench): Boolean {
		return -1 != benches.indexOf(bench)
	}

	fun hasSpawnPoints(): Boolean {
		return spawnPoints.size != 0
	}

	fun containsMan(man: Engineer): Boolean {
		return -1 != actors.indexOf(man)
	}

	/**
	 * The intersection indices below refer to positions in streets and avenues, not in roads, so a
	 * wrong index throws IndexOutOfBoundsException.
	 */
	protected fun setupRoads(roads: Array<out Road>, intersections: Array<out Intersection>) {
		this.roads = listOf(*roads)
		this.intersections = listOf(*intersections)

		val scale = globalScale
		// list of car street indices
		carStreetIndices = ArrayList<Int>()
		manStreetIndices = ArrayList<Int>()
		for (i in roads.indices) {
			val r = roads[i]
			r.attach(this)
			if (r is Street) {
				if (r is CarStreet) {
					carStreetIndices.add(i)
				} else {
					manStreetIndices.add(i)
				}
				streets.add(r)
				// Ids count each kind separately; for example, the third street gets "street-2".
				r.id = "street-" + (streets.size - 1)
				r.minX *= scale
				r.maxX *= scale
				r.maxZ *= scale
				r.minZ *= scale
				if (r is CarStreet) {
					// Each lane is linked back to its street and scaled along with it.
					for (traffic in r.lanes) {
						traffic.street = r
						traffic.z = traffic.z * scale
						traffic.width = traffic.width * scale
					}
				}
			}
			else if (r is Avenue) {
				avenues.add(r)
				r.id = "avenue-" + (avenues.size - 1)
				r.minX *= scale
				r.maxX *= scale
				r.maxZ *= scale
				r.minZ *= scale
				r.leftX = r.leftX * scale
				r.rightX = r.rightX * scale
			}
		}
		for (intersection in intersections) {
			val street = streets[intersection.streetIndex]
			val avenue = avenues[intersection.avenueIndex]
			street.intersections.add(intersection)
			avenue.intersections.add(intersection)
			intersection.street = street
			intersection.avenue = avenue
		}
	}

	fun checkActorParent(actor: LandscapeActor): Boolean {
		val hasParent = actor.parent === getContainer()
		val inList = -1 != actors.indexOf(actor)

		// Throws when being parented to the container and being in the actor list disagree.
		if (hasParent.compareTo(inList) != 0) throw RuntimeException(
			"contract broken"
				+ ", actor=" + actor
				+ ", actor.parent=" + actor.parent
				+ ", container=" + container
				+ ", disposed=" + actor.isDisposed())

		return hasParent
	}

	fun removeActor(actor: LandscapeActor)
	{
		// The actor is detached only if this container is its parent; an actor missing from the
		// list only logs a warning.
		if (getContainer() === actor.parent) {
			getContainer().removeChild(actor)
		}
		actor.onDisposed.removeListener(actorDisposedListener)

		val index = actors.indexOf(actor)
		if (index != -1) {
			actors.removeAt(index)
		} else {
			Logger.warning("actor not found in myActors, name=" + actor.name)
		}
		if (actor is Engineer) {
			if (::menController.isInitialized) menController.remove(actor)
		} else if (actor is Car) {
			checkNotNull(trafficController).remove(actor)
		}
	}

	/**
	 * Picks a random spawn point and, if it is the current one, takes the next one, wrapping
	 * around. With 3 points, drawing index 2 when it is current gives index 0. With one point the
	 * current one comes back, and with none the lookup throws.
	 */
	fun randomiseGate(currentSpawnPoint: StreetLocation? = null): Gate {
		var index = (Random.nextDouble() * spawnPoints.size).toInt()
		val item1 = spawnPoints[index]
		if (item1 === currentSpawnPoint) {
			index = (index + 1) % spawnPoints.size
		}
		return spawnPoints[index]
	}

	fun removeBench(bench: Bench) {
		if (bench is SpecialBench) {
			specialBenches.remove(bench)
		}
		benches.remove(bench)
	}

	override fun onDetachShallow() {
		detaching = true
		// Actors go first so that removeActor can still reach menController and trafficController;
		// removing a car after trafficController is nulled would throw.
		disposeActors()
		backgroundLayer?.releaseChairs()
		// An attach that stopped before its controllers (no pending task, or a failure) left none.
		if (::menController.isInitialized) menController.dispose()
		if (trafficController != null) {
			trafficController!!.dispose()
			trafficController = null
		}
		if (busStopController != null) {
			busStopController!!.dispose()
			busStopController = null
		}
		if (signalController != null) {
			signalController!!.dispose()
			signalController = null
		}
		if (trafficLightController != null) {
			trafficLightController!!.dispose()
			trafficLightController = null
		}
		if (pedestrianController != null) {
			pedestrianController!!.dispose()
			pedestrianController = null
		}
		if (benchController != null) {
			benchController!!.dispose()
			benchController = null
		}
		if (sceneryController != null) {
			sceneryController!!.dispose()
			sceneryController = null
		}
		bikeController?.dispose()
		bikeController = null
		if (scheduler != null) {
			scheduler!!.dispose()
			scheduler = null
		}
		// Removes the touch handler that onAttached subscribed.
		landscapeView.landscape.requireStage().onMotion.removeFunction(::onStageMotion)
		detaching = false
	}

	/** A debug command (a key); true when the street handled it. */
	fun command(key: String?): Boolean = onCommand(key)

	protected open fun onCommand(key: String?): Boolean = false

	companion object {
		/**
		 * These values sit in the companion object, so all instances share them.
		 */
		private var defaultFlagsEnabled = true

		private var createControllers = true
		@JvmField var initMenController = true
		@JvmField var initTrafficController = true
	}
}
