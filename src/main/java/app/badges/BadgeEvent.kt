/*
 * Event carrying the badge whose visibility flipped, named "badge".
 */
package app.badges

import rs.lib.mp.event.Event

class BadgeEvent(val badge: Badge) : Event("badge")
