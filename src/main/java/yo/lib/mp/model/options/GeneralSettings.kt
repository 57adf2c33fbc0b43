package yo.lib.mp.model.options

import yo.lib.mp.model.YoModel

/** Program state kept in YoModel.settings, apart from the options JSON. */
object GeneralSettings {
    private const val USER_ROOT_DOMAIN = "userRootDomain"
    private const val NEW_LANDSCAPES_PENDING = "newLandscapesNotificationPending"

    @JvmStatic
    fun getUserRootDomain(): String? = YoModel.settings.getString(USER_ROOT_DOMAIN)

    /** The server domain the user picked becomes YoModel.rootDomain; null goes back to the default. */
    @JvmStatic
    fun setUserRootDomain(value: String?) {
        if (value == null) YoModel.settings.remove(USER_ROOT_DOMAIN) else YoModel.settings.putString(USER_ROOT_DOMAIN, value)
        YoModel.rootDomain = value ?: System.getProperty("yo.rootDomain") ?: YoModel.DEFAULT_ROOT_DOMAIN
    }

    @JvmStatic
    fun isNewLandscapesNotificationPending(): Boolean = YoModel.settings.readBoolean(NEW_LANDSCAPES_PENDING, false)

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) = YoModel.settings.writeBoolean(NEW_LANDSCAPES_PENDING, value)

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) = YoModel.settings.writeBoolean("locationOnboardingSeen", value)

    private val settings get() = YoModel.settings

    /** Sessions of the main activity so far; StartupController counts them. */
    var activitySessionCount: Long
        @JvmName("activitySessionCountValue") get() = settings.readLong("activitySessionCount", 0L)
        @JvmName("activitySessionCountSet") set(value) = settings.writeLong("activitySessionCount", value)

    @JvmStatic
    fun getActivitySessionCount(): Long = activitySessionCount

    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        activitySessionCount = value
    }

    @JvmStatic
    fun getLaunchCount(): Long = settings.readLong("launchCount", 0L)

    @JvmStatic
    fun setLaunchCount(value: Long) = settings.writeLong("launchCount", value)

    @JvmStatic
    fun getActivityStopTimestamp(): Long = settings.readLong("activityStopTimestamp", 0L)

    @JvmStatic
    fun setActivityStopTimestamp(value: Long) = settings.writeLong("activityStopTimestamp", value)

    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) = settings.writeLong("appDestroyTimestamp", value)

    @JvmStatic
    fun getNextFilesPurgeGmt(): Long = settings.readLong("nextFilesPurgeGmt", 0L)

    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) = settings.writeLong("nextFilesPurgeGmt", value)

    /** When the app last went to the background (ms); 0 while it is in front. */
    var appPauseTimestamp: Long
        get() = settings.readLong("appPauseTimestamp", 0L)
        set(value) = settings.writeLong("appPauseTimestamp", value)

    /** The version code of the last run; HostApp compares it to spot an upgrade. */
    var lastVersionCode: Int
        get() = settings.readLong("lastVersionCode", 0L).toInt()
        set(value) = settings.writeLong("lastVersionCode", value.toLong())

    var clientId: String
        get() = settings.getString("clientId") ?: ""
        set(value) = settings.putString("clientId", value)

    /** The alarm list seeded its default alarm (once, on the first launch). */
    @JvmStatic
    fun isDefaultAlarmInserted(): Boolean = settings.readBoolean("defaultAlarmInserted", false)

    @JvmStatic
    fun setDefaultAlarmInserted(value: Boolean) = settings.writeBoolean("defaultAlarmInserted", value)

    @JvmStatic
    fun isLocationOnboardingSeen(): Boolean = settings.readBoolean("locationOnboardingSeen", false)

    /** Landscapes of the legacy folder were moved to the app's storage (Android Q migration). */
    @JvmStatic
    fun getAreLegacyLandscapesMovedToStorage(): Boolean = settings.readBoolean("legacyLandscapesMovedToStorage", false)

    @JvmStatic
    fun setAreLegacyLandscapesMovedToStorage(value: Boolean) = settings.writeBoolean("legacyLandscapesMovedToStorage", value)
}
