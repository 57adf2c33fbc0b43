package yo.lib.gl.landscape.oriental

import landscape.LandscapeView
import wind.WindModel

/**
 * A landscape of the oriental kind: it keeps a wind model that follows the context's weather while
 * the landscape plays; swinging parts (house lanterns) read it.
 */
abstract class OrientalLandscape : LandscapeView() {
    private val windModel = WindModel()

    fun getWindModel(): WindModel {
        windModel.attach(context)
        return windModel
    }

    override fun doPlayChange(value: Boolean) {
        windModel.isPlay = value
    }

    override fun doDispose() {
        windModel.dispose()
        super.doDispose()
    }
}
