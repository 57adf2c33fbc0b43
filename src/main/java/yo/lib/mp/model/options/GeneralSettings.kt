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
}
