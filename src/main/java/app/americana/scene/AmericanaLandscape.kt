/*
 * Builds a layered landscape scene and stages fixed street scenes in it. doInit creates a
 * LandscapeView3 with a GroundHeightAdjuster as its projector. It also builds a RootPart holding
 * house, tree, balloon, ground, bird and seasonal parts plus the street part welriVex, and creates
 * the wind model and sound controller. captureShot and captureTrack both clear welriVex's actors,
 * then place vehicles, creatures and riders at art-pixel positions times globalScale. captureShot
 * then runs its callback, while captureTrack starts the vehicles and a bike. The lateinit fields
 * are set only in doInit, so every other method needs doInit to have run first.
 */
package app.americana.scene

import americana.town.AmericanaTownStreet
import landscape.LandscapePart
import landscape.LandscapeView
import landscape.LandscapeView3
import app.landscape.effects.BirdLayer
import app.landscape.effects.RootPart
import app.landscape.effects.SeasonalGround
import app.landscape.effects.SnowFigure
import backline.BackHouseLine
import frontline.OverflowMenuViewModel
import rider.BikeRider
import rs.lib.mp.pixi.DisplayObjectContainer
import seasonal.SeasonalTree
import sky.BalloonLayer
import landscape.symbols.HarleySymbol
import cars.Car
import traffic.CarStreet
import cars.Pickup
import cars.SedanCar as Sedan
import cars.Truck
import cars.Van
import cat.CatMan as Cat
import cat.CatBody
import dog.DogMan as Dog
import app.theme.CreatureFactory
import app.theme.Engineer as Man
import app.theme.ManType
import town.area.FirstLineArea
import town.area.LoungeArea
import town.street.BikeController
import welrivex.Street
import welrivex.StreetLocation
import sky.balloon.BalloonSpawner as TreeBalloons
import core.Direction
import util.FloatRange
import wind.WindModel
import sound.SoundController

class AmericanaLandscape : LandscapeView() {
    /**
     * Built in doInit on welriVex's second street and added under welriVex; reading any lateinit
     * field here before doInit throws UninitializedPropertyAccessException.
     */
    lateinit var houseLine1: OverflowMenuViewModel
    lateinit var houseLine2: BackHouseLine
    /**
     * Tree-top balloons; doInit sets their tree top y to 865 art pixels times the view's
     * globalScale, e.g. 1730 at scale 2.
     */
    lateinit var balloonsPart: TreeBalloons
    /**
     * Street part whose streets, roads, crossings, men controller, bike controller and cafe
     * manager both capture methods read; set in doInit.
     */
    lateinit var welriVex: AmericanaTownStreet
    private lateinit var windModel: WindModel
    private lateinit var soundController: SoundController

    /**
     * Removes all actors, caps the men controller at 15, then poses vehicles on lanes 0 and 1 of
     * the first street. Each x is art pixels times globalScale, so 180 becomes 270 at scale 1.5.
     * The callback runs synchronously once every actor is placed.
     */
    override fun captureShot(shotId: String, callback: Runnable) {
        welriVex.disposeActors()
        welriVex.menController.setMaxCount(15)
        // The first street must be a CarStreet with at least two lanes; otherwise the cast,
        // checkNotNull or the lane index throws.
        val carStreet = welriVex.streets[0] as CarStreet
        val locations = checkNotNull(carStreet.getLanes())
        val scale = requireModel().globalScale

        val actor = Car(welriVex)
        var location = StreetLocation()
        location.setLane(locations[1])
        location.posX = 180 * scale
        actor.place(location)

        location = StreetLocation().apply {
            setLane(locations[0])
            posX = 520 * scale
        }
        Van(welriVex).apply {
            colorIndex = 0x577BA3
            place(location)
        }

        location = StreetLocation().apply {
            setLane(locations[0])
            posX = 900 * scale
        }
        // The truck is the only vehicle in this shot given the stage ticker and set playing and
        // active.
        Truck(welriVex).apply {
            hasTrailer = true
            place(location)
            ticker = this@AmericanaLandscape.context.stage.ticker
            isPlay = true
            setActive(true)
        }

        location = StreetLocation().apply {
            setLane(locations[1])
            posX = 1090 * scale
        }
        Pickup(welriVex).apply {
            hasTrailer = false
            colorIndex = 0xD1789B
            place(location)
        }

        location = StreetLocation().apply {
            setLane(locations[0])
            posX = 825 * scale
        }
        Sedan(welriVex).apply {
            colorIndex = 0x65A357
            place(location)
        }

        // cat
        val cat = CreatureFactory.create(welriVex.creatureContext, "cat") as Cat
        cat.baseScale = 0.5f * scale
        cat.setDirection(1)
        val lane = welriVex.streets[1] as Street
        val bh = cat.getBody()
        bh.setPose(CatBody.STANDING)
        bh.setView("Profile")
        // Multiplied by scale and subtracted from each street z below; at 0 every actor sits
        // exactly at its street's z.
        val elevation = 0f
        cat.setWorldX(800 * scale)
        cat.setWorldZ(lane.z - elevation * scale)
        welriVex.addActor2(cat)

        val men = welriVex.menController
        // This gentleman comes from the men controller's factory rather than CreatureFactory; he
        // is pinned and rebuilt before his street location is set.
        val menActor = men.getFactory().create("gentleman")
        val bs = menActor.getSkeleton()
        menActor.isPinned = true
        menActor.rebuild()
        location = StreetLocation()
        val road = welriVex.roads[1] as Street
        location.road = road
        location.posX = 380 * scale
        location.posZ = road.z - elevation * scale
        location.direction = 2
        menActor.setStreetLocation(location)
        // Plays the default animation and advances it by 800, so the shot shows a pose past its
        // first frame; getArmature is forced non-null.
        val mc = bs.getArmature()!!.getAnimation()
        mc.play("default")
        mc.advanceTime(800)

        // dog
        val dog2 = (CreatureFactory.create(welriVex.creatureContext, "dog") as Dog?)!!
        val dogBody = dog2.getBody()
        dogBody.pose = 0
        dog2.updateBody()
        dogBody.setView("Profile")
        dog2.baseScale = 0.35f * scale
        // Offsets the dog by 20 along the sign of the man's direction, e.g. 400 becomes 420 for a
        // positive sign. It also takes his z and facing, so the leash attached below spans a short
        // gap.
        dog2.setWorldX(menActor.getWorldX() + Direction.sign(menActor.getDirection()) * 20f)
        dog2.setWorldZ(menActor.getWorldZ())
        dog2.setDirection(menActor.getDirection())
        dog2.attachLeash(menActor.getLeashPoint())
        welriVex.addActor2(dog2)


        // setup runs first; the rider below takes its world z from this symbol.
        val bas = HarleySymbol(welriVex)
        bas.setup()

        var gentleman = CreatureFactory.create(welriVex.creatureContext, "gentleman") as Man
        gentleman.setInteractive(false)
        gentleman.isWalking = false
        gentleman.setProjector(null)
        gentleman.setWorldZ(bas.getWorldZ())
        gentleman.manType = ManType.BIKER
        gentleman.rebuild()
        // findArmature must find Sit. The rider plays the driver animation, and its right
        // shoulder, forearm, thigh and leg bones are hidden; each lookup is forced non-null, so an
        // absent bone throws.
        val sit = checkNotNull(gentleman.getSkeletons().findArmature("Sit"))
        sit.getAnimation().play("harley_driver")
        sit.findBone("ShoulderRight")!!.setVisible(false)
        sit.findBone("ForearmRight")!!.setVisible(false)
        sit.findBone("ThighRight")!!.setVisible(false)
        sit.findBone("LegRight")!!.setVisible(false)
        bas.setRider(gentleman)
        // The motorbike is placed on lane 1 at 680 times scale only after its rider is set.
        location = StreetLocation()
        location.setLane(locations[1])
        location.posX = 680f * scale

        bas.place(location)

        gentleman = CreatureFactory.create(welriVex.creatureContext, "gentleman") as Man
        gentleman.baseScale = 0.35f * scale
        gentleman.isWalking = false
        gentleman.rebuild()
        gentleman.setDirection(1)

        // The second gentleman rides a BikeSymbol. BikeRider is started before his position is
        // set, and only posX and posZ of the location below are applied to him.
        val bike = welriVex.roadsSpriteTree().createSymbol("BikeSymbol") as DisplayObjectContainer
        BikeRider(welriVex.roadsSpriteTree(), welriVex.landscapeView, gentleman, bike).start()
        location = StreetLocation()
        val road4 = welriVex.roads[4] as Street
        location.road = road4
        location.posX = 590f * scale
        location.posZ = road4.z - elevation * scale

        welriVex.addActor2(gentleman)
        gentleman.setWorldZ(location.posZ)
        gentleman.setWorldX(location.posX)

        // The cafe manager must exist, and getVisitors must return at least two actors; the men
        // controller registers the first two.
        val manager = checkNotNull(welriVex.cafeManager)
        val extraActors = manager.getVisitors()
        men.register(extraActors[0])
        men.register(extraActors[1])

        callback.run()
    }

    /**
     * Sets up a moving scene: caps men at 10, stops the scene controller, and starts six vehicles
     * and a bike on the first street's two lanes. It then disables all three crossings and
     * registers two cafe visitors. Unlike captureShot it takes no callback.
     */
    override fun captureTrack(trackId: String) {
        welriVex.disposeActors()
        welriVex.menController.setMaxCount(10)
        val sceneController = checkNotNull(welriVex.sceneController)
        sceneController.stop()
        val carStreet = welriVex.streets[0] as CarStreet
        var location = StreetLocation()
        val locations = checkNotNull(carStreet.getLanes())
        location.setLane(locations[1])
        val scale = requireModel().globalScale
        location.posX = -100 * scale
        val car = Car(welriVex)
        car.place(location)
        car.start()

        location = StreetLocation()
        location.setLane(locations[1])
        location.posX = 890 * scale
        val pickup = Pickup(welriVex)
        pickup.hasTrailer = false
        pickup.colorIndex = 0xD1789B
        pickup.place(location)
        pickup.start()

        location = StreetLocation()
        location.setLane(locations[0])
        location.posX = 750 * scale
        val van = Van(welriVex)
        van.colorIndex = 0x577BA3
        van.place(location)
        van.start()

        location = StreetLocation()
        location.setLane(locations[0])
        location.posX = 1490 * scale
        val truck = Truck(welriVex)
        truck.hasTrailer = true
        truck.setActive(true)
        truck.place(location)
        truck.ticker = context.stage.ticker
        // Shared by the truck and both sedans: 200 * scale / 1000, e.g. 0.3 at scale 1.5. The car,
        // pickup and van are not given a speed here.
        val speed = 200 * scale / 1000f
        truck.speed = speed
        truck.start()

        location = StreetLocation()
        location.setLane(locations[0])
        location.posX = 800 * scale
        val sedan = Sedan(welriVex)
        sedan.colorIndex = 0x65A357
        sedan.speed = speed
        sedan.place(location)
        sedan.start()

        location = StreetLocation()
        location.setLane(locations[1])
        location.posX = 100 * scale
        val sedan2 = Sedan(welriVex)
        sedan2.colorIndex = 0x786852
        sedan2.speed = speed
        sedan2.place(location)
        sedan2.start()

        // The bike starts at 80 times scale on lane 1, just behind sedan2 at 100. Its speed is 350
        // * scale / 1000, which is 0.35 at scale 1 against 0.2 for the truck and sedans.
        val bikeController = checkNotNull(welriVex.bikeController)
        val bike = bikeController.createBike(BikeController.DEFAULT)
        location = StreetLocation()
        location.setLane(locations[1])
        location.posX = 80 * scale
        bike.speed = scale * 350 / 1000f
        bike.place(location)
        bike.start()

        val men = welriVex.menController
        // Each crossing must exist or checkNotNull throws; all three are disabled before the
        // visitors are registered.
        val leftCrossing = checkNotNull(welriVex.leftCrossing)
        leftCrossing.setEnabled(false)
        leftCrossing.setEnabled(false)
        val rightCrossing = checkNotNull(welriVex.rightCrossing)
        rightCrossing.setEnabled(false)
        rightCrossing.setEnabled(false)
        val middleCrossing = checkNotNull(welriVex.middleCrossing)
        middleCrossing.setEnabled(false)
        middleCrossing.setEnabled(false)
        val manager = checkNotNull(welriVex.cafeManager)
        val extraActors = manager.getVisitors()
        men.register(extraActors[0])
        men.register(extraActors[1])
    }

    /**
     * Disposes the wind model and sound controller before the base class cleanup.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }


    /**
     * Assembles the view and its part tree. Parts are added to effects in order: the house layers
     * at 700 and 500, houseLine2 at 275, and ground1 and the street at 220.
     */
    override fun doInit() {
        val view = LandscapeView3(this)
        // Every size below in doInit is multiplied by this same 1.0666667 ratio, e.g. 775 *
        // 1.0666667 is about 826.7.
        view.aspectRatio = 1.0666667f
        view.setPanOffset(40f, 20f)
        view.minZoom = 1f
        view.setZoomMax(220f)
        addChildAt2(view)

        val center = GroundHeightAdjuster(view)
        // Bounds are in unscaled art pixels stretched by the aspect ratio; the horizon is where the
        // ground the sky is drawn down to starts (the manifest's horizon level, so stretched too).
        center.setBounds(1051 * 1.0666667f, 1097 * 1.0666667f, 1200 * 1.0666667f, 775 * 1.0666667f)
        center.setHorizonY(view.groundLevel())
        center.depthFactor = 4.2322583f
        center.setDebugEnabled(false)
        view.setProjector(center)

        val effects = RootPart()

        effects.bindLandscape(this, 0)
        view.rootPart.add(effects)

        // The wind model gets the current play state now. The sound controller built at the end
        // receives it, so the wind model must exist first.
        windModel = WindModel()
        windModel.init(context)
        windModel.setPlay(isPlay)
        effects.add(GroundLightRunnable())

        var layer: LandscapePart = HouseLayer()
        layer.setDistance(700f)
        effects.add(layer)

        layer = HouseLayer2()
        layer.setDistance(500f)
        effects.add(layer)

        layer = TreeLayer()
        effects.add(layer)
        layer = TreeLayer2()
        effects.add(layer)

        // balloons layer
        val balloonsLayer = BalloonLayer()
        balloonsLayer.heightRange = FloatRange(500f, 850f)
        balloonsLayer.distanceRange = FloatRange(500f, 2500f)
        effects.add(balloonsLayer)

        // air balloons on trees
        balloonsPart = TreeBalloons("balloons", "trees")
        balloonsPart.heightRange = FloatRange(350f, 1200f)
        balloonsPart.setTreeTopY(865 * view.globalScale)
        effects.add(balloonsPart)

        houseLine2 = BackHouseLine("secondLine")
        houseLine2.setDistance(275f)
        effects.add(houseLine2)


        var barn = SeasonalGround("ground2", 250f, 280f)
        barn.seasonal = true
        houseLine2.add(barn)

        barn = SeasonalGround("ground1", 150f, 250f)
        barn.seasonal = true
        barn.setDistance(220f)
        effects.add(barn)


        // entire street level life
        welriVex = AmericanaTownStreet("welriVex")
        welriVex.setDistance(220f)
        effects.add(welriVex)
        houseLine1 = OverflowMenuViewModel(welriVex, welriVex.streetArray[1] as Street)
        welriVex.add(houseLine1)
        // the front line's two yards, entered from its sidewalk
        val firstLineArea = FirstLineArea(welriVex)
        firstLineArea.street = welriVex.streetArray[1] as Street
        welriVex.add(firstLineArea)
        val loungeArea = LoungeArea(welriVex)
        loungeArea.street = welriVex.streetArray[1] as Street
        welriVex.add(loungeArea)

        // crows
        val crowFlight = BirdLayer(300f, "birds", "secondLine")
        crowFlight.setDistance(Float.NaN)
        crowFlight.species = "crow"
        effects.add(crowFlight)
        crowFlight.setMinAltitude(150f)

        // new year tree
        val treeOnTree = SeasonalTree(244f, "newyearTree", "shadow")
        treeOnTree.placeX = 578f
        treeOnTree.placeY = 1135f
        // depthFactor times 244 is about 1032.67; the snowman below uses the same depth.
        treeOnTree.setDepth(center.depthFactor * 244f)
        welriVex.add(treeOnTree)

        val snowman = SnowFigure("snowman", "shadow")
        snowman.figureScale = view.globalScale * 0.6f
        snowman.placeX = 450f
        snowman.placeY = 1130f
        snowman.setDepth(244f * center.depthFactor)
        snowman.setGroundDistance(244f)
        welriVex.add(snowman)

        val notableDateDecor = NotableDateDecor()
        welriVex.add(notableDateDecor)

        // The lantern decor is added only when the model is enabled.
        if (context.pelsaLixModel.isEnabled()) {
            val eggDecor = PelsaLixDecor()
            effects.add(eggDecor)
        }

        soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()

    }


    companion object {
    }


    /**
     * Forwards play changes to the two objects that doInit started with isPlay.
     */
    override fun doPlayChange(play: Boolean) {

        windModel.setPlay(play)
        soundController.setPlay(play)
    }
}
