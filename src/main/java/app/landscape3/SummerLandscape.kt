/*
 * Sets up a summer landscape and manages an optional debug drawing of a route graph. doInit
 * creates a LandscapeView3 model and installs it. It then fills the tree: a seasonal sky that
 * holds the sun, a "life" scene, balloons, birds and clouds; pond, ground, fence and horizon
 * layers inside life; swaying foreground plants on the root. It also starts the wind and sound
 * models. The debug drawing is shown when the info's custom JSON has "navGraph" set to true, and
 * this is checked on activation and on every info change. doInit must run before doPlayChange,
 * doDispose or setNavGraphVisible, since those read lateinit fields that only doInit assigns.
 */
package app.landscape3

import app.gfx.Projector
import app.gfx.Vec2
import app.landscape.effects.BirdLayer
import app.landscape.effects.SeasonalGround
import app.landscape.effects.SeasonalSky
import app.landscape.effects.SpritePart as SpriteLayer
import app.landscape.effects.SwayingPlants
import sky.balloon.BalloonSpawner as Balloons
import clouds.Clouds
import landscape.LandscapeView
import landscape.LandscapeView3
import util.FloatRange
import graph.RouteGraph
import render.Renderer
import rs.lib.mp.json.JsonUtils as JsonUtil
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Segment
import sound.SoundController
import text.FilterFactory
import font.ShadowFilter
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class SummerLandscape: LandscapeView() {
    lateinit var foreground: SwayingPlants
    lateinit var balloons: Balloons
    /**
     * Holds the last visibility that was applied. It starts false, so a request to hide before
     * anything has been shown returns at once.
     */
    private var navGraphVisible = false
    /**
     * ORed with the JSON flag in updateNavGraph, so a true value here would show the debug graph
     * whatever the info says.
     */
    val isNavGraphForced = false
    private lateinit var soundController: SoundController
    lateinit var life: Scene
    private lateinit var windModel: WindModel


    /**
     * Divides the model's globalScale by 1.3333334f. For example, a globalScale of 2 gives 1.5.
     */
    @get:JvmName("landscapeScale")
    val scale: Float
        get() = requireModel().globalScale/1.3333334f

    /**
     * Only each node's x is multiplied by scale; y stays raw, because the debug drawing uses it as
     * depth (worldZ), not height. With scale 1.5, node 1 sits at (207, 317). Nodes are added
     * before the edges that name their ids.
     */
    private fun buildNavGraph(): RouteGraph {
        val graph = RouteGraph()

        graph.addNode(24, Vec2(-698f * scale, 325f))  // Node 24
        graph.addNode(5, Vec2(-190f * scale, 319f)) // Node 5
        graph.addNode(0, Vec2(-80f * scale, 326f)) // Node 0
        graph.addNode(23, Vec2(10f * scale, 317f)) // Node 23
        graph.addNode(1, Vec2(138f * scale, 317f))  // Node 1
        graph.addNode(21, Vec2(385f * scale, 333f)) // Node 21
        graph.addNode(22, Vec2(850f * scale, 382f)) // Node 22

        graph.addNode(33, Vec2(-480f * scale, 365f))  // Node 33
        graph.addNode(10, Vec2(-220f * scale, 680f))  // Node 10
        graph.addNode(12, Vec2(-265f * scale, 530f))  // Node 12
        graph.addNode(14, Vec2(-305f * scale, 610f))  // Node 14
        graph.addNode(15, Vec2(-300f * scale, 680f))  // Node 15
        graph.addNode(11, Vec2(158f * scale, 680f))  // Node 11
        graph.addNode(29, Vec2(331f * scale, 680f))  // Node 29
        graph.addNode(30, Vec2(450f * scale, 680f))  // Node 30
        graph.addNode(31, Vec2(800f * scale, 680f))  // Node 31
        graph.addNode(32, Vec2(1800f * scale, 680f))  // Node 32

        graph.addNode(37, Vec2(-840f * scale, 690f))  // Node 37
        graph.addNode(38, Vec2(-1100f * scale, 690f)) // Node 38
        graph.addNode(39, Vec2(-1400f * scale, 690f)) // Node 39

        graph.addNode(13, Vec2(180f * scale, 610f)) // Node 13
        graph.addNode(20, Vec2(150f * scale, 520f)) // Node 20
        graph.addNode(25, Vec2(210f * scale, 520f)) // Node 25
        graph.addNode(26, Vec2(270f * scale, 520f)) // Node 26
        graph.addNode(26, Vec2(270f * scale, 520f)) // Node 26
        graph.addNode(27, Vec2(0f * scale, 680f)) // Node 27
        graph.addNode(28, Vec2(636f * scale, 616f)) // Node 28

        graph.addNode(9, Vec2(-190f * scale, 455f))   // Node 9
        graph.addNode(34, Vec2(-83f * scale, 455f))   // Node 34
        graph.addNode(2, Vec2(45f * scale, 455f))    // Node 2
        graph.addNode(3, Vec2(109f * scale, 460f))    // Node 3

        graph.addNode(18, Vec2(226f * scale, 450f)) // Node 18

        graph.addNode(35, Vec2(-123f * scale, 363f)) // Node 35
        graph.addNode(7, Vec2(-316f * scale, 505f)) // Node 7
        graph.addNode(8, Vec2(-700f * scale, 670f)) // Node 8
        graph.addNode(36, Vec2(-469f * scale, 660f)) // Node 36

        // === Edges ===
        graph.addEdge(0, 23)
        // The top row runs 0-23-1-21-22, and 0-2-3-1 gives a second, lower route between nodes 0
        // and 1.
        graph.addEdge(23, 1)
        graph.addEdge(1, 21)
        graph.addEdge(21, 22)

        graph.addEdge(0, 2)
        graph.addEdge(2, 3)
        graph.addEdge(3, 1)

        // Extends the top row west to 24, and node 5 is where the downward branch through 7
        // begins.
        graph.addEdge(24, 5)
        graph.addEdge(5, 0)

        graph.addEdge(5, 7)
        graph.addEdge(7, 8)
        graph.addEdge(7, 9)
        graph.addEdge(7, 36)
        graph.addEdge(9, 34)
        graph.addEdge(34, 2)
        graph.addEdge(3, 18)
        graph.addEdge(5, 33)
        graph.addEdge(34, 35)

        // From node 9 the path drops through 12, 14 and 15 to the y=680 row, then runs east from
        // 10 to 32. Node 15 also branches west through 37, 38 and 39.
        graph.addEdge(9, 12)
        graph.addEdge(12, 14)
        graph.addEdge(14, 15)
        graph.addEdge(15, 10)
        graph.addEdge(10, 11)
        graph.addEdge(11, 29)
        graph.addEdge(29, 30)
        graph.addEdge(30, 31)
        graph.addEdge(31, 32)
        graph.addEdge(15, 37)
        graph.addEdge(37, 38)
        graph.addEdge(38, 39)

        // Links the bottom row back up to node 3 through 13 and 20, with a short spur from 20 to
        // 26.
        graph.addEdge(11, 13)
        graph.addEdge(13, 20)
        graph.addEdge(20, 3)
        graph.addEdge(20, 25)
        graph.addEdge(25, 26)

        return graph
    }

    private fun updateNavGraph() {
        // Throws IllegalStateException when no info is set yet. A missing "navGraph" key counts as
        // false.
        val info = info ?: error("Required value was null.")
        val customJson = info.customJson
        val visible =
            JsonUtil.getBoolean(customJson, "navGraph", false) || isNavGraphForced

        setNavGraphVisible(visible)
    }


    /**
     * Debug actors are found by name inside life's container and reused, so the graph is built
     * once and later calls only flip visibility.
     */
    private fun setNavGraphVisible(v: Boolean) {
        if (navGraphVisible == v) return
        navGraphVisible = v

        val c: DisplayContainer = life.getContainer()
        var any = false

        for (child in c.children) {
            if (child.name == "debug_edge" || child.name == "debug_node") {
                child.visible = v
                any = true
            }
        }

        // Stops here when hiding, or when existing debug actors were just toggled. Building
        // happens only on the first show.
        if (!v || any) return

        val graph = requireModel().landscape.routeGraph ?: error("Required value was null.")
        // Draw edges
        for (i in 0 until graph.getSize()) {
            val edge = graph.getEdge(i) ?: error("Required value was null.")
            val a = graph.target(edge.from).position
            val b = graph.target(edge.to).position
            val line = Segment()
            line.setColor(0xffffff)
            line.setAlpha(0.15f)
            // x is projected from both coordinates, while y is projected with 0 as the first
            // argument and the node's y as the second. This matches the nodes below, which sit at
            // worldY 0 and worldZ = y.
            line.start = Vec2(projector.projectX(a.x, a.y), projector.projectY(0f, a.y))
            line.end = Vec2(projector.projectX(b.x, b.y), projector.projectY(0f, b.y))
            line.width = 1f

            val la = LandscapeActor(requireModel(), line)
            la.name = "debug_edge"
            c.addChild(la)

        }

            // Draw nodes
        for (entry in graph.nodes) {
            val p = entry.value.position
            val node = CircleShape()
            node.setColor(0xffffff)
            node.setAlpha(0.15f)
            node.setRadius(15f)

            val la = LandscapeActor(requireModel(), node)
            la.name = "debug_node"
            // Lets the node actor re-sort its draw order as its depth changes.
            la.isZOrderUpdateEnabled = true
            la.worldX = p.x
            la.worldY = 0f
            la.worldZ = p.y
            c.addChild(la)

            // Each node label gets its own shadow filter with the value 25.
            val shadowFactory = ShadowFilter(Renderer.get(), 25)

            val labelFactory = FilterFactory.create (shadowFactory)
            labelFactory.text = entry.key.toString()
            // With radius 15 the label starts at x = -7.5 and y = -11.25 relative to the node
            // actor.
            labelFactory.x = -node.getRadius()/2
            labelFactory.y = -node.getRadius()*6/8
            labelFactory.pivotY = node.pivotY
            labelFactory.color = 0
            labelFactory.alpha = 0.7f
            labelFactory.update()

            la.addChild(labelFactory)
        }
    }

    /**
     * Wind and sound are released before the base disposal runs. Both fields must have been
     * assigned in doInit, or this throws.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    /**
     * The model is installed first because later steps read model.globalScale and rootPart.
     * windModel is assigned before the SoundController that takes it is built.
     */
    override fun doInit() {
        val model = LandscapeView3(this)
        model.setPanOffset(30f, 18f)
        model.setAspectRatio(1.8958334f)
        model.setMinZoom(1f)
        model.setZoomMax(900f)
        setModel(model)

        val sky = SeasonalSky()
        sky.setSeasonName("summer")
        sky.tag = "season"
        model.rootPart.addChild2(sky)

        val wind = WindModel()
        wind.setContext(context)
        // Starts in step with the current play state; doPlayChange keeps it in sync later.
        wind.setPlaying(isPlay())
        windModel = wind

        val sun = Sun()
        sun.setAppliedPseudoZ(2000f)
        sky.addChild2(sun)
        // Passes the freshly built route graph to setSeason.
        setSeason(buildNavGraph())

        val life = Scene("life")
        // Assigned to the field right after creation so setNavGraphVisible can reach life's
        // container.
        life.setOwnScale(900f)
        sky.addChild2(life)
        this.life = life

        val balloons = Balloons("balloons", "pond_water")
        // At globalScale 2, the balloon width is 1344.
        balloons.setWidth(672*model.globalScale)
        balloons.setAppliedPseudoZ(900f)
        sky.addChild2(balloons)
        this.balloons = balloons

        val birds = BirdLayer(600f, "birds", "life")
        birds.birdType = "crow"
        birds.setOffsetX(125f)
        birds.setAppliedPseudoZ(850f)
        sky.addChild2(birds)

        val pondWater = SpriteLayer("pond_water", 810f)
        life.addChild2(pondWater)
        life.addChild2(PondWaterPart())

        val ripples = Ripples()
        life.addChild2(ripples)

        val ground = SeasonalGround("ground", 150f, 800f)
        // Snow is switched on even for this summer ground.
        ground.snowEnabled = true
        life.addChild2(ground)

        val fence3 = SpriteLayer("fence3", 770f)
        life.addChild2(fence3)

        val fence2 = SpriteLayer("fence2", 530f)
        life.addChild2(fence2)

        val horizon = Horizon( 460f)
        life.addChild2(horizon)

        val fenceFront = SpriteLayer("fenceFront", 450f)
        life.addChild2(fenceFront)

        val pondBottom = SpriteLayer("pond_bottom", 450f)
        life.addChild2(pondBottom)

        // Adds 5 to 460, giving 465.
        val pondTop = SpriteLayer("pond_top", 460f + 5)
        life.addChild2(pondTop)

        val foreground = SwayingPlants("foreground")
        foreground.setScale2(0.6f)
        foreground.setOffsetY(-200f)
        foreground.setLeftOffset(180f)
        foreground.setRightOffset(850f)
        foreground.spritePath = "landscape/foreground/burdocks"
        foreground.setOwnScale(500f)
        foreground.setSeasonName("summer")
        // The foreground goes on the model root, not inside the sky like most other layers.
        model.rootPart.addChild2(foreground)
        this.foreground = foreground

        val clouds = Clouds()
        // The clouds' x range is 500 to 628 and their y range is 1200 to 2000.
        clouds.rangeX = FloatRange(500f, 628f)
        clouds.rangeY = FloatRange(1200f, 2000f)
        sky.addChild2(clouds)

        val summerSound = SoundController(context, windModel)
        summerSound.setPlaying(isPlay())
        // Sound starts playing only once all scene parts exist, after its play state has been set.
        summerSound.start()
        soundController = summerSound
    }

    /**
     * Forwards the play state to both long-lived models, which must already exist from doInit.
     */
    override fun doPlayChange(isPlay: Boolean) {
        windModel.setPlaying(isPlay)
        soundController.setPlaying(isPlay)
    }

    override fun onActivated() {
        super.onActivated()
        // Re-reads the "navGraph" flag each time the view becomes active.
        updateNavGraph()
    }

    override fun onPrepare() {
        super.onPrepare()
        val projector = Projector()
        // Centre x and distance scale with globalScale, while centre y is half the view width. At
        // globalScale 2, centre x is -260 and distance is 1480.
        projector.setCenterX(-130f * requireModel().globalScale)
        projector.setCenterY(requireModel().viewWidth/2)
        projector.setDistance(740f*requireModel().globalScale)
        projector.setNearPlane(300f)
        projector.setFarPlane(300f)
        requireModel().setProjector(projector)
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        // The delta itself is ignored; the flag is re-read from the full info on every change.
        updateNavGraph()
    }

    companion object
}
