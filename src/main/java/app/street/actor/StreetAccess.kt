package app.street.actor

import rs.lib.mp.pixi.SpriteTree
import welrivex.Lane
import welrivex.Road
import welrivex.StreetLocation
import welrivex.WelriVex
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// The street's values as its vehicles read them (as getters).

fun WelriVex.getActorsSpriteTree(): SpriteTree = actorsSpriteTree

fun WelriVex.getRoads(): List<Road> = roads

fun WelriVex.getCarStreetIndices(): MutableList<Int> = carStreetIndices

/** The side the traffic keeps to: 2 (right, as drawn) or 1 (left, lanes mirrored). */
fun WelriVex.getTrafficSide2(): Int = trafficSide

/** Adds an actor to the street (see addActor). */
fun WelriVex.addActor2(actor: LandscapeActor) = addActor(actor)

fun StreetLocation.getLane(): Lane? = lane

fun StreetLocation.setLane(value: Lane?) {
    lane = value
}

fun StreetLocation.getAnchor(): Int = anchor

fun StreetLocation.setAnchor(value: Int) {
    anchor = value
}
