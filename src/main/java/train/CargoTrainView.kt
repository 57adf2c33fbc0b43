/*
 * Builds the look of one cargo wagon by attaching sprites taken from a sprite tree to the wagon's
 * display containers, then positioning and recoloring them. updateVisuals picks a cargo kind and
 * calls exactly one builder for it; most builders first recolor the trolley top through
 * paintTrolley, which expects a child named "trolley" to already be in the container. Values set
 * on the view itself win over those in cargoSpec, and random palette or ramp picks fill whatever
 * is still unset. CargoSpec.resolveDefaults fills unset spec fields at random, and only builders
 * that run after it see those values.
 */
package train

import landscape.LandscapeView3
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import random.Random2
import sampling.RandomUtils
import color.ColorTransforms

public class CargoTrainView : Van {
    /**
     * Optional set of defaults, consulted only where the view's own override field is null or -1.
     */
    public var cargoSpec: CargoSpec? = null
    /**
     * Open-wagon load type; when null, addOpenContainer uses cargoSpec.openState, then "empty".
     */
    var cargoType: String? = null
    /**
     * Overrides cargoSpec.subtype for the container, ntv and tank builders.
     */
    private var containerKind: String? = null
    /**
     * Name of the child inside the container sprite that receives the resolved color; when null,
     * cargoSpec.labelName is used.
     */
    private var tintName: String? = null
    /**
     * "random" means the kind comes from cargoSpec.cargoName; updateVisuals writes back the kind
     * it resolved.
     */
    var cargoState = "random"
    /**
     * -1 marks the color as unset, so the builders fall through to the spec color and then to a
     * random pick.
     */
    private var color = -1

    private val spriteTree: SpriteTree

    constructor(train: Train, spriteTree: SpriteTree, landscapeView: LandscapeView3, dob: DisplayObject) : super(train, landscapeView, dob) {
        this.spriteTree = spriteTree
        // Width scales with the landscape: at a vector scale of 2 it is 514.4.
        setWidth(257.2f * this.getLandscapeVectorScale())
    }

    /**
     * Barrels are added before the flat car, so the flat car comes later in the container's child
     * order; both offsets are multiplied by the landscape vector scale.
     */
    private fun addBarrels() {
        paintTrolley()
        var barrels = spriteTree.getSprite("Barrels") as DisplayObject
        barrels.x = GameData.barrelsPosition.x * this.getLandscapeVectorScale()
        barrels.y = GameData.barrelsPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(barrels)
        barrels.name = "barrels"
        ColorTransforms.setColor(barrels.requestColorTransform(), 0x8F7147)
        barrels.applyColorTransform()
        var flatCar = spriteTree.getSprite("FlatCar") as DisplayObject
        flatCar.x = GameData.flatCarPosition.x * this.getLandscapeVectorScale()
        flatCar.y = GameData.flatCarPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(flatCar)
        flatCar.name = "flatCar"
        ColorTransforms.setColor(flatCar.requestColorTransform(), 0x785440)
        flatCar.applyColorTransform()
    }

    /**
     * Inserted at index 0, so the coal sits below every child already in the container, and its
     * position is not scaled.
     */
    private fun addCoal() {
        var coal = spriteTree.getSprite("Coal") as DisplayObjectContainer
        coal.x = GameData.coalPosition.x
        coal.y = GameData.coalPosition.y
        this.container.addChildAt(coal, 0)
        coal.name = "coal"
        ColorTransforms.setTint(coal.requestColorTransform(), 0x222222)
    }

    /**
     * Builds a closed container on a clone of the "Container" sprite, then colors the tint target
     * and the body from one resolved color.
     */
    private fun addContainer() {
        paintTrolley()
        var box = spriteTree.cloneSprite("Container") as DisplayObjectContainer
        box.x = GameData.containerPosition.x * this.getLandscapeVectorScale()
        box.y = GameData.containerPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(box)
        box.name = "container"
        var subtype = containerKind ?: if (cargoSpec != null) { cargoSpec!!.subtype } else { null }
        // Color order: view field, then spec color, then a random mainPalette entry. For example,
        // -1 and -1 give a random palette color.
        var color = color
        if (color == -1 && cargoSpec != null) {
            color = cargoSpec!!.color
        }

        if (color == -1) {
            color = RandomUtils.randomElement(GameData.mainPalette)
        }

        var tintName = tintName ?: if (cargoSpec != null) { cargoSpec!!.labelName } else { null }
        // Without a tint name from either source, no extra child is recolored.
        if (tintName != null) {
            var tintTarget = spriteTree.findChild(box, tintName) as DisplayObject
            ColorTransforms.setColor(tintTarget!!.requestColorTransform(), color)
            tintTarget!!.applyColorTransform()
        }

        // Each subtype shows its own decoration: the child whose name equals the subtype is marked
        // "mirror" and, except for "chinese", faded to 0.8 alpha.
        if (subtype == "horizon") {
            var h = spriteTree.findChild(box, "horizon") as DisplayObject
            h!!.alpha = 0.8f
            h!!.data = "mirror"
        }

        if (subtype == "chinese") {
            var h = spriteTree.findChild(box, "chinese") as DisplayObject
            h!!.data = "mirror"
        }

        if (subtype == "sunrise") {
            var h = spriteTree.findChild(box, "sunrise") as DisplayObject
            h!!.alpha = 0.8f
            h!!.data = "mirror"
        }

        if (subtype == "colombos") {
            var h = spriteTree.findChild(box, "colombos") as DisplayObject
            h!!.alpha = 0.8f
            h!!.data = "mirror"
        }

        if (subtype == "wheat") {
            var h = spriteTree.findChild(box, "wheat") as DisplayObject
            h!!.alpha = 0.8f
            h!!.data = "mirror"
        }

        if (subtype == "bananas") {
            var h = spriteTree.findChild(box, "bananas") as DisplayObject
            h!!.alpha = 0.8f
            h!!.data = "mirror"
        }

        if (subtype == "green") {
            var h = spriteTree.findChild(box, "green") as DisplayObject
            h!!.alpha = 0.8f
            h!!.data = "mirror"
            // This override comes after the tint target was colored, so only the body turns green
            // while the tint target keeps the color resolved earlier.
            color = 0x3A9C5F
        }

        var body = spriteTree.findChild(box, "body") as DisplayObject
        ColorTransforms.setColor(body!!.requestColorTransform(), color)
        body!!.applyColorTransform()
        var label = spriteTree.findChild(box, "label") as DisplayObject
        label!!.alpha = 0.5f
    }

    /**
     * Same pattern as addContainer, but the random fallback draws from lightPalette, and the body
     * and top share the color.
     */
    private fun addNtvVan() {
        paintTrolley()
        var ntv = spriteTree.cloneSprite("NtvVan") as DisplayObjectContainer
        ntv.x = GameData.ntvVanPosition.x * this.getLandscapeVectorScale()
        ntv.y = GameData.ntvVanPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(ntv)
        ntv.name = "ntv"
        var color = color
        if (color == -1 && cargoSpec != null) {
            color = cargoSpec!!.color
        }

        if (color == -1) {
            color = RandomUtils.randomElement(GameData.lightPalette)
        }

        // Subtype resolves as in addContainer: containerKind first, then the spec.
        var subtype = containerKind ?: if (cargoSpec != null) { cargoSpec!!.subtype } else { null }
        var body = spriteTree.findChild(ntv, "body") as DisplayObject
        ColorTransforms.setColor(body!!.requestColorTransform(), color)
        body!!.applyColorTransform()
        var top = spriteTree.findChild(ntv, "top") as DisplayObject
        ColorTransforms.setColor(top!!.requestColorTransform(), color)
        top!!.applyColorTransform()
        var label = spriteTree.findChild(ntv, "label") as DisplayObject
        label!!.alpha = 0.5f
        if (subtype == "post") {
            var horn = spriteTree.findChild(ntv, "horn") as DisplayObject
        }
    }

    /**
     * Unlike the other builders, this one adds the box to content rather than container, uses
     * unscaled coordinates and skips paintTrolley.
     */
    private fun addOpenContainer() {
        var box = spriteTree.getSprite("VanContainer") as DisplayObjectContainer
        box.x = GameData.vanContainerPosition.x
        box.y = GameData.vanContainerPosition.y
        (this.content as DisplayObjectContainer).addChild(box)
        box.name = "container"
        var type = cargoType ?: if (cargoSpec != null) { cargoSpec!!.openState } else { null }
        // A null type from both sources becomes "empty", which matches neither branch below, so
        // only the box is shown.
        if (type == null) {
            type = "empty"
        }
        var body = box.getChildByNameOrNull("body")
        // The open box body always gets this fixed brown, whatever the load.
        ColorTransforms.setColor(body!!.requestColorTransform(), 0x61403B)
        body!!.applyColorTransform()
        // Coal and sand go into container at index 0, beneath what is already there.
        if (type == "coal") {
            addCoal()
        } else if (type == "sand") {
            addSand()
        }
    }

    private fun addSand() {
        var sand = spriteTree.getSprite("Sand") as DisplayObject
        sand.x = GameData.sandPosition.x
        sand.y = GameData.sandPosition.y
        this.container.addChildAt(sand, 0)
        sand.name = "sand"
        ColorTransforms.setTint(sand.requestColorTransform(), 0xA68C3C)
    }

    /**
     * Builds a tank car on a clone of the "Tank" sprite; the subtype chooses the decorations and
     * may replace the body color before body, right plate and rails are painted at the end.
     */
    private fun addTank() {
        paintTrolley()
        var subtype = containerKind ?: if (cargoSpec != null) { cargoSpec!!.subtype } else { null }
        // Unlike the other builders there is no general random fallback here; only the chem and
        // oink branches pick a color when none is set.
        var color = color
        if (color == -1 && cargoSpec != null) {
            color = cargoSpec!!.color
        }

        // The plate color comes only from the spec; the view has no override for it.
        var plateColor = if (cargoSpec != null) { cargoSpec!!.plateColor } else { -1 }
        var tank = spriteTree.cloneSprite("Tank") as DisplayObjectContainer
        tank.x = GameData.tankPosition.x
        tank.y = GameData.tankPosition.y
        this.container.addChild(tank)
        tank.name = "tank"
        var body = spriteTree.findChild(tank, "body") as DisplayObject
        var rails = spriteTree.findChild(tank, "rails") as DisplayObject
        var leftPlate = spriteTree.findChild(tank, "leftPlate") as DisplayObject
        var rightPlate = spriteTree.findChild(tank, "rightPlate") as DisplayObject
        var logoName: String? = null
        when {
            subtype == "milk" -> {
                var milk = spriteTree.findChild(tank, "milk") as DisplayObjectContainer
                var label = milk!!.getChildByNameOrNull("label")
                label!!.data = "mirror"
            }
            subtype == "chem" -> {
                if (color == -1) {
                    // A chem tank without a color takes one from heatRamp, the same ramp
                    // resolveDefaults uses.
                    color = GameData.heatRamp.pick()
                }

                var chem = spriteTree.findContainer(tank, "chem") as DisplayObjectContainer
                // The hazard symbol is the spec's chemPart or a random hazardSymbols entry;
                // checkNotNull throws if the pick is null.
                var chemName = if (cargoSpec != null) { cargoSpec!!.chemPart } else { null }
                if (chemName == null) {
                    chemName = GameData.hazardSymbols.pick()
                }

                var chemItem = spriteTree.findChild(chem, checkNotNull(chemName)) as DisplayObject
                var stripes = spriteTree.findChild(chem, "stripe")
                // Branch taken on about 20% of calls.
                if (Random2.generator.random() < 0.2) {
                    var dirt = spriteTree.findChild(chem, "dirt")
                }

                var label = spriteTree.findChild(chem, "label") as DisplayObject
                label!!.data = "mirror"
            }
            // Sulfuric forces a fixed grey body and recolors the biohazard mark, the dirt and the
            // right plate with fixed values, whatever color was resolved earlier.
            subtype == "sulfuric" -> {
                var chem = spriteTree.findContainer(tank, "chem") as DisplayObjectContainer
                var biohazard = spriteTree.findChild(chem, "biohazard") as DisplayObject
                biohazard!!.color = 0xE1B365
                var dirt = spriteTree.findChild(chem, "dirt") as DisplayObject
                dirt!!.color = 0x474747
                var water = spriteTree.findChild(chem, "sulfuric") as DisplayObjectContainer
                var check = spriteTree.findChild(chem, "plateRight") as DisplayObject
                check = spriteTree.findChild(chem, "plateRight") as DisplayObject
                check!!.color = 0x555555
                var label = water!!.getChildByNameOrNull("label")
                label!!.data = "mirror"
                color = 0x686867
            }
            subtype == "propane" -> {
                var chem = spriteTree.findContainer(tank, "chem") as DisplayObjectContainer
                var propane = spriteTree.findChild(chem, "propane") as DisplayObjectContainer
                var check = spriteTree.findChild(chem, "plateRight") as DisplayObject
                check!!.color = 0x555555
                propane!!.data = "mirror"
            }
            subtype == "alcohol" -> {
                var alcohol = spriteTree.findChild(tank, "alcohol") as DisplayObjectContainer
                alcohol!!.data = "mirror"
            }
            subtype == "oink" -> {
                if (color == -1) {
                    // A 50/50 pick between white and dark. For white, colorSym becomes 0x46413A
                    // and both labels turn dark; for 0x46413A, colorSym is -1 and the labels keep
                    // their colors.
                    color = if (Random2.generator.random() < 0.5) { 0xFFFFFF } else { 0x46413A }
                }

                // Labels are recolored only on a white tank
                var colorSym = if (color != 0xFFFFFF) { -1 } else { 0x46413A }
                var oink = spriteTree.findChild(tank, "oink") as DisplayObjectContainer
                // A spec plate color (see resolveDefaults) tints the whole oink group.
                if (plateColor != -1) {
                    oink!!.color = plateColor
                }

                var label = oink!!.getChildByNameOrNull("label")
                label!!.data = "mirror"
                if (colorSym != -1) {
                    label!!.color = colorSym
                }

                var plateLabel = oink!!.getChildByNameOrNull("plateLabel") as DisplayObject
                if (colorSym != -1) {
                    plateLabel!!.color = colorSym
                }
            }
            // The early return skips the logo and the final body, plate and rail coloring.
            subtype == "vegOil" -> {
                var vegOil = spriteTree.findChild(tank, "vegOil") as DisplayObjectContainer
                var label = vegOil!!.getChildByNameOrNull("label")
                label!!.data = "mirror"
                var plateLabel = vegOil!!.getChildByNameOrNull("plateLabel")
                plateLabel!!.data = "mirror"
                // This tank keeps its default body color
                return
            }
            subtype == "water" -> {
                var water = spriteTree.findChild(tank, "water") as DisplayObjectContainer
                var label = water!!.getChildByNameOrNull("label")
                label!!.data = "mirror"
                var plateLabel = water!!.getChildByNameOrNull("plateLabel")
                plateLabel!!.data = "mirror"
                // This tank keeps its default body color
                return
            }
            subtype == "oil" -> {
                // Only the oil subtype turns the rails on, so only oil tanks, or tanks whose rails
                // were already visible, get their rails recolored below.
                rails!!.isVisible = true
                logoName = "Oil"
                color = 0x46413A
            }
            subtype == "well" -> {
                logoName = "WellLogo"
                color = 0xFFDC6B
            }
            subtype == "empty" -> {
                color = 0x46413A
            }
        }

        // The logo is a fresh sprite placed at the scaled logo position and appended to the tank,
        // so it follows the tank; the oil logo is faded to 0.15 alpha.
        if (logoName != null) {
            var logo = spriteTree.getSprite(logoName) as DisplayObject
            logo!!.x = GameData.logoPosition.x * this.getLandscapeVectorScale()
            logo!!.y = GameData.logoPosition.y * this.getLandscapeVectorScale()
            if (subtype == "oil") {
                logo!!.alpha = 0.15f
            }

            logo!!.data = "mirror"
            tank.addChild(logo)
        }

        // Every subtype that reaches this point paints the body and right plate with the final
        // color.
        ColorTransforms.setColor(body!!.requestColorTransform(), color)
        body!!.applyColorTransform()
        ColorTransforms.setColor(rightPlate!!.requestColorTransform(), color)
        rightPlate!!.applyColorTransform()
        if (rails!!.isVisible) {
            ColorTransforms.setColor(rails!!.requestColorTransform(), color)
            rails!!.applyColorTransform()
        }
    }

    /**
     * Children go in as wood, then poles, then flat car, so the flat car is last in child order;
     * the poles share the flat car's brown.
     */
    private fun addWood() {
        paintTrolley()
        var wood = spriteTree.getSprite("Wood") as DisplayObject
        wood.x = GameData.woodPosition.x * this.getLandscapeVectorScale()
        wood.y = GameData.woodPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(wood)
        wood.name = "wood"
        ColorTransforms.setColor(wood.requestColorTransform(), 0xD99647)
        wood.applyColorTransform()
        var poles = spriteTree.getSprite("FlatCarPoles") as DisplayObject
        poles.x = GameData.polesPosition.x * this.getLandscapeVectorScale()
        poles.y = GameData.polesPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(poles)
        poles.name = "poles"
        ColorTransforms.setColor(poles.requestColorTransform(), 0x785440)
        poles.applyColorTransform()
        var flatCar = spriteTree.getSprite("FlatCar") as DisplayObject
        flatCar.x = GameData.flatCarPosition.x * this.getLandscapeVectorScale()
        flatCar.y = GameData.flatCarPosition.y * this.getLandscapeVectorScale()
        this.container.addChild(flatCar)
        flatCar.name = "flatCar"
        ColorTransforms.setColor(flatCar.requestColorTransform(), 0x785440)
        flatCar.applyColorTransform()
    }

    /**
     * The cast throws if the container has no "trolley" child, so every builder that calls this
     * needs the trolley in place first.
     */
    private fun paintTrolley() {
        var trolley = this.container.getChildByNameOrNull("trolley") as DisplayObjectContainer
        var top = trolley.getChildByNameOrNull("top")
        ColorTransforms.setColor(top!!.requestColorTransform(), 0x5555555)
        top!!.applyColorTransform()
    }

    /**
     * Example: cargoState "random" and a spec cargoName of "tank" call addTank and leave
     * cargoState set to "tank". With no spec, or a null cargoName, the state stays "random" and
     * nothing is added.
     */
    public fun updateVisuals() {
        var state = cargoState
        if (state == "random") {
            state = cargoSpec?.cargoName ?: state
        }

        if (state == "openContainer") {
            addOpenContainer()
        } else if (state == "tank") {
            addTank()
        } else if (state == "wood") {
            addWood()
        } else if (state == "barrels") {
            addBarrels()
        } else if (state == "ntv") {
            addNtvVan()
        } else if (state == "container") {
            addContainer()
        }

        cargoState = state
    }

    /**
     * Wagon description used as a fallback by the view. plateColor, chemPart and openState have
     * private setters, so only resolveDefaults changes them.
     */
    class CargoSpec {
        var cargoName: String? = null
        var subtype: String? = null
        var color = -1
        var plateColor = -1
            private set
        var chemPart: String? = null
            private set
        var labelName: String? = null
        var openState = "empty"
            private set

        /**
         * Fills missing choices at random, one step per cargo kind. A null cargoName is picked
         * first, so the kind-specific steps below apply to the picked kind.
         */
        fun resolveDefaults() {
            if (cargoName == null) {
                cargoName = GameData.containerMaterials.pick()
            }

            // An ntv wagon keeps a preset color and gets a lightPalette color only when none was
            // set.
            if (cargoName == "ntv" && color == -1) {
                color = RandomUtils.randomElement(GameData.lightPalette)
            }

            // For containers the color is always replaced according to the subtype, even if set
            // beforehand: "wheat" takes an altRamp pick, and an unlisted subtype takes a
            // mainPalette entry.
            if (cargoName == "container") {
                if (subtype == null) {
                    subtype = GameData.cropMaterials.pick()
                }

                if (subtype == "chinese") {
                    color = GameData.warningRamp.pick()
                } else if (subtype == "sunrise") {
                    color = GameData.singleRamp.pick()
                } else if (subtype == "colombos") {
                    color = GameData.defaultRamp.pick()
                } else if (subtype == "wheat") {
                    color = GameData.altRamp.pick()
                } else if (subtype == "bananas") {
                    color = GameData.darkRamp.pick()
                } else {
                    color = RandomUtils.randomElement(GameData.mainPalette)
                }
            }

            if (cargoName == "openContainer") {
                // Open containers always get a fresh bulk type, which addOpenContainer reads when
                // cargoType is null.
                openState = RandomUtils.randomEntry(GameData.bulkTypes)
            }

            // A tank subtype is picked only when unset; milk, chem and oink then replace the
            // color, and chem also fixes the hazard symbol so the view will not pick another one.
            if (cargoName == "tank") {
                if (subtype == null) {
                    subtype = GameData.liquidMaterials.pick()
                }

                if (subtype == "milk") {
                    color = GameData.lightRamp.pick()
                }

                if (subtype == "chem") {
                    color = GameData.heatRamp.pick()
                    chemPart = GameData.hazardSymbols.pick()
                }

                if (subtype == "oink") {
                    color = if (Random2.generator.random() < 0.5) { 0xFFFFFF } else { 0x46413A }
                    // The plate color is set only for the dark variant, with a 0.7 chance, so
                    // about 0.5 × 0.7 = 35% of oink tanks get it.
                    if (color == 0x46413A && Random2.generator.random() < 0.7) {
                        plateColor = 0xD77AA2
                    }
                }
            }
        }
    }
}
