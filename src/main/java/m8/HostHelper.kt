package m8

import app.debug.HostFragmentBase

/** Helpers of the window's Android host, made on first use (HostFragmentBase.getHelper). */
class HostHelper(val host: HostFragmentBase)
