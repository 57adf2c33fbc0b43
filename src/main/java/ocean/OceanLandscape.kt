package ocean

import app.gfx.Projector
import app.water.WaterLayer
import landscape.LandscapeView
import landscape.LandscapeView3
import landscape.ReflectionManager
import layout.Sea
import ships.VesselBase

/**
 * The ocean landscape: open water with its ships and sea animals ([OceanLife]) and yachts
 * ([Sea]); [reflectionManager] holds what is mirrored in the water.
 */
class OceanLandscape : LandscapeView() {
    val reflectionManager = ReflectionManager()

    override fun doInit() {
        val view = LandscapeView3(this)
        setModel(view)
        // the water at a depth lies where the vessels sail there (VesselBase's perspective)
        val projector = Projector()
        projector.setDistance(VesselBase.FOCAL)
        projector.setNearPlane(VesselBase.EYE_HEIGHT * view.globalScale)
        view.setProjector(projector)
        view.rootPart.addChild2(OceanLife(WaterLayer(view)))
        view.rootPart.addChild2(Sea("sea"))
    }
}
