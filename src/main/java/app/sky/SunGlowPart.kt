/*
 * Creates a SunGlow for the landscape view on attach and disposes of it on detach.
 */
package app.sky

import landscape.LandscapePart

class SunGlowPart: LandscapePart() {
    private lateinit var box: SunGlow

    override fun onAttachShallow() {
        box = SunGlow(landscapeView)
        getContainer().addChild(box)
    }

    override fun onDetachShallow() {
        box.dispose()
    }

}
