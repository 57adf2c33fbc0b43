package ocean

import app.water.WaterLayer
import landscape.LandscapeView
import landscape.LandscapeView3
import landscape.ReflectionManager
import layout.Sea

/**
 * The ocean landscape: open water with its ships and sea animals ([OceanLife]) and yachts
 * ([Sea]); [reflectionManager] holds what is mirrored in the water.
 */
class OceanLandscape : LandscapeView() {
    val reflectionManager = ReflectionManager()

    override fun doInit() {
        val view = LandscapeView3(this)
        setModel(view)
        view.addChild(OceanLife(WaterLayer(view)))
        view.addChild(Sea("sea"))
    }
}
