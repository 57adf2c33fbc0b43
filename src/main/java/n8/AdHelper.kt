package n8

import app.debug.HostFragmentBase

/** The ad helpers of the window's Android host, made on first use (HostFragmentBase.getAdHelper). */
class AdHelper(val host: HostFragmentBase)
