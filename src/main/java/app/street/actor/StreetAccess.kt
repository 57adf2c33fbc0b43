/*
 * Exposes the street's sprite tree, roads and car street indices, and a street location's lane and
 * anchor, as plain get and set functions that read or write those properties directly.
 */
package app.street.actor

import rs.lib.mp.pixi.SpriteTree
import welrivex.Lane
import welrivex.Road
import welrivex.StreetLocation
import welrivex.WelriVex

// The street's values as its vehicles read them (as getters).

fun WelriVex.getActorsSpriteTree(): SpriteTree = actorsSpriteTree

fun WelriVex.getRoads(): List<Road> = roads

fun WelriVex.getCarStreetIndices(): MutableList<Int> = carStreetIndices

fun StreetLocation.getLane(): Lane? = lane

fun StreetLocation.setLane(value: Lane?) {
    lane = value
}

fun StreetLocation.getAnchor(): Int = anchor

fun StreetLocation.setAnchor(value: Int) {
    anchor = value
}
