// Stands in for Microsoft AppCenter, which can't be had here: start() records the services that
// were started; nothing is sent anywhere.
package com.microsoft.appcenter

import android.app.Application

/** A service of AppCenter (analytics, crashes, distribute). */
abstract class AppCenterService

object AppCenter {
    val services = ArrayList<Class<out AppCenterService>>()
    var appSecret: String? = null

    @JvmStatic
    fun start(application: Application, appSecret: String, vararg services: Class<out AppCenterService>) {
        this.appSecret = appSecret
        this.services.addAll(services)
    }

    @JvmStatic
    fun isStarted(service: Class<out AppCenterService>): Boolean = services.contains(service)
}
