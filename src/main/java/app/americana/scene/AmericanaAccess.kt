package app.americana.scene

import americana.town.AmericanaTownStreet
import app.landscape.effects.BirdLayer
import app.landscape.effects.SeasonalGround
import app.street.actor.TrafficActor
import app.theme.Engineer
import app.thunder.ColorTransformHelper
import app.welrivex.cafe.CafeManager
import landscape.LandscapePart
import landscape.LandscapeView
import landscape.LandscapeView3
import landscape.symbols.StreetSymbol
import rs.lib.mp.pixi.SpriteTree
import sound.SoundController
import traffic.CarStreet
import welrivex.Lane
import welrivex.Road
import welrivex.Street
import welrivex.StreetController
import welrivex.StreetLocation
import welrivex.WelriVex
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// The classes the americana landscape uses, as its scene code names them.

internal val LandscapePart.landscapeContext: ColorTransformHelper
    get() = getLandscapeContext()

/** The landscape the view shows. */
internal fun LandscapeView3.refreshViews(): LandscapeView = landscape

internal fun LandscapePart.add(child: LandscapePart) = addChild2(child)

internal fun LandscapePart.setDistance(value: Float) {
    appliedPseudoZ = value
}

/** Makes [view] the landscape's view (see setModel). */
internal fun LandscapeView.addChildAt2(view: LandscapeView3) = setModel(view)

internal var LandscapeView3.aspectRatio: Float
    get() = getWidth() / getViewHeight().coerceAtLeast(1)
    set(value) = setAspectRatio(value)

internal var LandscapeView3.minZoom: Float
    get() = getCurrentScale()
    set(value) = setMinZoom(value)

internal fun WindModel.init(context: ColorTransformHelper) = attach(context)

internal fun WindModel.setPlay(value: Boolean) = setPlaying(value)

internal fun SoundController.setPlay(value: Boolean) = setPlaying(value)

internal var BirdLayer.species: String
    get() = birdType
    set(value) {
        birdType = value
    }

/** How high over the horizon the birds fly, at the least (px at scale 1). */
internal fun BirdLayer.setMinAltitude(value: Float) = setOffsetX(value)

/** The ground changes with the season (snow in winter). */
internal var SeasonalGround.seasonal: Boolean
    get() = snowEnabled
    set(value) {
        snowEnabled = value
    }

/** The street's roads as it declares them (unscaled until it starts). */
internal val AmericanaTownStreet.streetArray: Array<Road>
    get() = streetPieces

/** The middle depth of the street. */
internal val Street.z: Float
    get() = (minZ + maxZ) / 2

internal fun CarStreet.getLanes(): Array<Lane> = lanes

internal fun StreetLocation.setLane(value: Lane?) {
    lane = value
}

internal fun WelriVex.addActor2(actor: LandscapeActor) = addActor(actor)

/** The sprite tree of the street's actors and vehicles. */
internal fun WelriVex.roadsSpriteTree(): SpriteTree = actorsSpriteTree

internal val WelriVex.cafeManager: CafeManager?
    get() = backgroundLayer

/** The men sitting at the cafe now. */
internal fun CafeManager.getVisitors(): List<Engineer> = seats.mapNotNull { it.man }

/** Readies the vehicle for a scene: its scale (and colour). */
internal fun TrafficActor.setup() = initScale()

internal fun TrafficActor.place(location: StreetLocation) = applyLocation(location)

internal fun StreetSymbol.setRider(man: Engineer) = setDriverMan(man)

/** Stops the controller's work (it may be started again). */
internal fun StreetController.stop() = dispose()
