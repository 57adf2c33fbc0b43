package app.debug

import android.content.Context
import androidx.fragment.app.Fragment
import core.Logger

/** What the window's debug and preload parts read of the host, in the form they read it. */
val HostFragmentBase.context: Context
    get() = getContext()

/** The context the window's sounds are loaded through. */
val HostFragmentBase.audioContext: Context
    get() = getContext()

/** Writes the GL debug messages of the window's renderer to the log. */
val HostFragmentBase.debugListener: (String) -> Unit
    get() = { message -> Logger.debug("GL", message) }

fun HostFragmentBase.getFragment(): Fragment = fragment
