/*
 * Draws a vehicle symbol that also has a police variant, switched by policeMode. addDecorations
 * reads policeMode to choose the colors and, in police mode, builds a LampGlow beacon inside the
 * container, so the flag must be set before decorations are added. Changing direction mirrors the
 * police logo. updateColorTransform picks the beacon color from the direction and from whether the
 * light is on. doRemoved disposes the glow before the base removal runs.
 */
package vehicle.symbols

import light.LampGlow
import rs.lib.mp.pixi.Bitmap2 as Sprite
import sampling.RandomUtils
import welrivex.WelriVex

class FordCrownSymbol(welriVex: WelriVex) : WelriVexSymbol(welriVex, "FordCrownSymbol") {
    /**
     * addDecorations, playSound and updateColorTransform all read this flag. Turning it on after
     * decorations are added never creates the beacon.
     */
    var policeMode = false

    init {
        setWheelBase(194f)
        setFenderOffsets(90f, -26f)
    }

    private fun updateLogo() {
        val container = container
        val policeLogoBitmap = container.getChildByName("policeLogo")
        policeLogoBitmap.visible = policeMode
        if (!policeMode) {
            return
        }
        // The logo keeps scale 1 when direction is 2. Any other direction mirrors it with -1.
        policeLogoBitmap.scaleX = if (direction == 2) 1f else -1f
    }

    override fun doRemoved() {
        // The field is cleared after disposal, so a second removal skips the dispose call.
        if (lampGlow != null) {
            lampGlow!!.dispose()
            lampGlow = null
        }
        super.doRemoved()
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // Setting the same direction again changes nothing, which avoids a redundant logo
            // update.
            if (direction == value) return
            super.direction = value
            if (policeMode) {
                updateLogo()
            }
        }

    override fun addDecorations() {
        val spriteTree = welriVex.actorsSpriteTree

        // With a landscape scale of 1, vectorScale is 0.85. The beacon then gets a ray distance of
        // 127.5, a speed of 17, and an offset of (-7.65, -50.15).
        val vectorScale = getLandscapeVectorScale() * 0.85f
        if (policeMode) {
            baseColor = 0xFFFFFF
            // The beacon color is fixed here from the direction at the moment decorations are
            // added.
            beaconColor = if (this.direction == 1) 0x70A6FF else 0xFF4E4A
        } else {
            baseColor = RandomUtils.randomElement(policeColors)
        }
        lightName = Scene.LIGHT_NAME_FIRST
        updateLogo()
        if (!policeMode) return
        val lampImage = spriteTree.getDisplayObject("BeaconLight_Lamp") as Sprite
        val rayImage = spriteTree.getDisplayObject("BeaconLight_Ray") as Sprite
        val lampGlow = LampGlow(lampImage, rayImage)
        this.lampGlow = lampGlow
        container.addChild(lampGlow)
        lampGlow.name = "beaconLight_mc"
        lampGlow.scaleX = 2f
        lampGlow.scaleY = 2f
        lampGlow.setRayDistance(150f * vectorScale)
        lampGlow.setSpeed(20f * vectorScale)
        lampGlow.x = -9f * vectorScale
        lampGlow.y = -59f * vectorScale
    }

    override fun playSound() {
        if (!policeMode) {
            super.playSound()
            return
        }
        // Plays the radio sound when soundVariant returns 1, and the siren for any other value.
        if (soundVariant() == 1) {
            playNamedSound("police_radio")
        } else {
            playNamedSound("police_siren")
        }
    }

    override fun updateColorTransform() {
        val container = container
        container.getChildByName("flasher").visible = policeMode
        super.updateColorTransform()
        // There are two pairs of lamp colors, one for light on and one for light off. Direction 1
        // uses the second pair. When there is no beacon, lampGlow is null and the call does
        // nothing.
        var lampColor = if (isLightOn) 0xFF4E4A else 0xFDAAA8
        if (this.direction == 1) {
            lampColor = if (isLightOn) 0x70A6FF else 0xA8D0FD
        }
        val lampGlow = lampGlow
        lampGlow?.setColorLight(lampColor)
        // These lookups may return null, so a missing stripe or logo is skipped.
        val policeStripe = container.getChildByNameOrNull("policeStripe")
        if (policeStripe != null) {
            policeStripe.visible = policeMode
            policeStripe.colorTransform = currentColorTransform
        }
        val logo = container.getChildByNameOrNull("policeLogo")
        if (logo != null) {
            logo.visible = policeMode
            logo.colorTransform = currentColorTransform
        }
        applyLightState()
    }

    companion object {
        private val policeColors = intArrayOf(0x303030, 0x888888, 0xEEEEEE, 0x552726, 0x21324E, 0xB29987)
    }
}
