/*
 * Decides whether the ongoing-notification foreground service should run, and starts it when that
 * wanted state changes. Every entry point funnels into updateServiceState with a reason string and
 * a flag saying whether a foreground start is allowed. That method computes the wanted state,
 * compares it with started, and acts only on a change. Listeners on stateChanged are notified
 * after each applied change. They are not notified when nothing changed, when a start is refused,
 * or when a boot or alarm start fails.
 */
package yo.host.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import controller.BaseController
import core.Flags
import core.Log
import core.MainThread
import crash.CrashReporter
import device.DeviceProfile
import errors.ServiceErrors
import options.NotificationOptions
import core.Logger
import platform.PlatformContext
import rs.lib.mp.event.Signal
import core.DebugFlags
import yo.host.HostApp
import yo.lib.mp.model.YoModel

class OngoingNotificationController: BaseController() {
    /**
     * This is the wanted state last acted on. It can be true while no start call was made, because
     * startServiceSafely skips the call if the service already runs.
     */
    var started = false
        private set
    @JvmField
    val stateChanged = Signal<Any?>()

    private fun canStartService(): Boolean {
        if (!OngoingNotificationService.isRunning) return true

        Log.i("OngoingNotifications", "OngoingNotificationService is already running")

        return false
    }

    private fun startServiceSafely(context: Context, i: Intent) {
        if (!canStartService()) return

        ContextCompat.startForegroundService(context, i);
    }

    private fun updateServiceState(allowForegroundStart: Boolean, reason: String) {
        // All of these must hold: services enabled, notification options enabled or not loaded
        // yet, MainThread.current null, debug flags enabled for the platform context, and a
        // supported device.
        val isStarting =
            (!Flags.servicesDisabled && (!YoModel.options.isLoaded || NotificationOptions.isEnabled()))
                    && MainThread.current == null
                    && PlatformContext.get().let {
                DebugFlags.isEnabled(it)
            }
                    && DeviceProfile.isSupported

        val sdkVersion = Build.VERSION.SDK_INT
        Log.i(
            "OngoingNotifications",
            "updateServiceState: reason=$reason, isStarting=$isStarting" +
                    ", optionsLoaded=${YoModel.options.isLoaded}"
        )

        if (started == isStarting) {
            Log.i("OngoingNotifications", "updateServiceState: isRunning=$isStarting")
            return
        }

        if (isStarting && sdkVersion >= 31) {
            Log.i("OngoingNotifications", "updateServiceState: staring in foreground $allowForegroundStart")
        }
        // On SDK 31 and above, a start without foreground permission is refused and started stays
        // unchanged, so a later call can try again. For example, a host update on SDK 33 that
        // wants the service returns here.
        if (sdkVersion >= 31 && !allowForegroundStart) {
            if (isStarting) {
                Log.i("OngoingNotifications", "updateServiceState: can not start service in background")
                return
            }
        }

        // This is set before starting so the recorded state matches the request; the boot or alarm
        // failure path below resets it.
        started = isStarting

        val context = HostApp.getInstance().context
        val ongoingNotificationServiceIntent = Intent(context, OngoingNotificationService::class.java)
        if (isStarting) {
            val bootReceived = ("boot" == reason || "alarm" == reason)
            if (sdkVersion >= 31 && bootReceived) {
                Log.i("OngoingNotifications", "starting service, bootOrAlarm")

                try {
                    startServiceSafely(context, ongoingNotificationServiceIntent)
                    if (reason == "alarm")  CrashReporter.report(RuntimeException("Successfully started service from alarm"))
                } catch (e: IllegalStateException) {
                    Logger.logError(e)

                    // A failed alarm start is only reported, so a failed boot start leads to one
                    // alarm retry rather than a loop.
                    if (reason == "alarm") {
                        CrashReporter.report(RuntimeException("Problem starting service from alarm"))
                    } else {
                        CrashReporter.report(e)
                        // Retry later from an exact alarm
                        if (ServiceErrors.isStartNotAllowed(e)) OngoingNotificationServiceReceiver.scheduleAlarm(context)
                    }

                    started = false
                    return
                }
            } else {
                Log.i("OngoingNotifications", "starting service")

                startServiceSafely(context, ongoingNotificationServiceIntent)
            }
        } else {
            // stopService is called only below SDK 26; on newer versions the flag and listeners
            // still update.
            if (sdkVersion < 26) {
                Log.i("Host", "stopping service")
                context.stopService(ongoingNotificationServiceIntent)
            }
        }

        stateChanged.dispatch(null)
    }

    override fun onActivityEvent() {
        updateServiceState(true, "activity")
    }

    /** The host has loaded: the service runs if the options want it. */
    fun start() {
        updateFromHost()
    }

    fun update() {
        onOptionsChanged()
    }

    fun onBoot() {
        updateServiceState(true, "boot")
    }

    fun updateFromHost() {
        updateServiceState(false, "host")
    }

    fun refresh() {
        onOptionsChanged()
    }

    fun onOptionsChanged() {
        updateServiceState(true, "options")
    }

    fun onPermissionChanged() {
        updateServiceState(true, "permission")
    }

    fun onAlarm() {
        Logger.i("OngoingNotifications", "onStartServiceAlarm")

        updateServiceState(true, "alarm")
    }
}
