package testing

import app.main.MainFragment
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The object named [name] in [o]'s tree, [o] itself first. */
fun named(o: DisplayObject, name: String): DisplayObject? =
    if (o.name == name) o else (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { named(it, name) }

/** What white turns into under the tint of [o]'s picture (its first leaf). */
fun whiteUnder(o: DisplayObject): FloatArray {
    var p = o
    while (p is DisplayContainer && p.children.isNotEmpty()) p = p.children.first()
    val ct = p.getCompositeColorTransform()!!
    return FloatArray(3) { ct[it] + ct[it + 4] }
}

/** Sets the main screen's moment to [hour]:[minute] local time on 15 December 2026, and lets a second pass. */
fun MainFragment.showTime(hour: Int, minute: Int) {
    val model = win.getModel().getMomentModel()
    win.getThread().post {
        model.moment.setLocalTime(LocalDateTime.of(2026, 12, 15, hour, minute).toInstant(ZoneOffset.UTC).toEpochMilli())
        model.moment.apply()
    }
    AppStart.host.run(1.0)
}
