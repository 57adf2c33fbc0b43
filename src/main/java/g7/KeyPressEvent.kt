package g7

import android.view.KeyEvent
import rs.lib.mp.event.Event

/** A key pressed in the activity, with the time it went down. */
class KeyPressEvent(val keyEvent: KeyEvent, val time: Long) : Event("keyPress")
