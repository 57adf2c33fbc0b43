package yo.lib.mp.model.appdata

import yo.lib.mp.model.YoModel

/**
 * The server of the app's shared data files (water maps, landscape resources): "appdata." under
 * the model's root domain, so that pointing the root domain at a local server moves it too.
 */
object AppdataServer {
    val SERVER_URL: String
        get() = "http://appdata." + YoModel.rootDomain
}
