/*
 * Builds plain-text diagnostic strings from the host fragment's activity and context.
 * getDisplayInfo writes one "key=value" line per screen-size or TV check, and getFlagsInfo returns
 * short space-prefixed tokens for SD, runtime and session state.
 */
package app.debug

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import util.AndroidUtil
import info.DebugInfoBase
import device.DeviceProfile
import runtime.RuntimeInfo
import yo.host.HostApp

class WindowDebugInfo(private val awin: HostFragmentBase): DebugInfoBase(awin) {
    private val activity: Activity
    get() {
        return awin.getFragment().requireActivity()
    }

    override fun getDisplayInfo(): String {
        var o = ""
        // Masking keeps only the size bits, so the value is one of the
        // Configuration.SCREENLAYOUT_SIZE_* codes, with 0 meaning undefined.
        val screenLayoutSize = activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        o += "screenLayoutSize=${screenLayoutSize}\n"
        o += "DeviceProfile.isTv=${DeviceProfile.isTv}\n"
        o += "RsAndroidUtil.isTv=${AndroidUtil.isTv(awin.context)}\n"
        val uiModeManager = awin.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        o += "uiModeManager.currentModeType=${uiModeManager.currentModeType}\n"
        return o
    }

    override fun getFlagsInfo(): String {
        var o = ""
        val activity = activity
        if (AndroidUtil.isSd(activity)) o += " SD"

        // Short-circuiting means RuntimeInfo.instance is read only after isActive() returned true.
        if (!RuntimeInfo.isActive() || !RuntimeInfo.instance.isEnabled()) o += " !t"
        if (HostApp.getInstance().hasActiveSessions()) o += " w"
        return o
    }
}
