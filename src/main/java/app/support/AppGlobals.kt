/*
 * Process-wide holder for services that are set once and then read anywhere through static
 * accessors. The four lateinit fields make their getters throw
 * UninitializedPropertyAccessException when read before the matching setter has run. The context
 * holder is nullable instead, so it can be read at any time and cleared with null.
 */
package app.support

import maps.MapFactory
import controller.BaseController

object AppGlobals {
    private lateinit var dynamicLinks: DynamicLinks
    private lateinit var fileProviderAuthority: String
    private lateinit var mapFactory: MapFactory
    private var contextHolder: BaseController? = null
    private lateinit var signInClientAccess: SignInClientAccess

    @JvmStatic
    fun getDynamicLinks(): DynamicLinks = dynamicLinks
    @JvmStatic
    fun getFileProviderAuthority(): String = fileProviderAuthority
    @JvmStatic
    fun getMapFactory(): MapFactory = mapFactory
    @JvmStatic
    fun getContextHolder(): BaseController? = contextHolder
    @JvmStatic
    fun getSignInClientAccess(): SignInClientAccess = signInClientAccess

    @JvmStatic
    fun setDynamicLinks(value: DynamicLinks) {
        dynamicLinks = value
    }

    @JvmStatic
    fun setFileProviderAuthority(value: String) {
        fileProviderAuthority = value
    }

    /** The loader of shared landscapes (the app's dynamic links). */
    @JvmStatic
    fun setLandscapeLoader(value: DynamicLinks) = setDynamicLinks(value)

    @JvmStatic
    fun setMapFactory(value: MapFactory) {
        mapFactory = value
    }

    @JvmStatic
    fun setContextHolder(value: BaseController?) {
        // Passing null clears the holder, after which getContextHolder returns null.
        contextHolder = value
    }

    @JvmStatic
    fun setSignInClientAccess(value: SignInClientAccess) {
        signInClientAccess = value
    }
}
