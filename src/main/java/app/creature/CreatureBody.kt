package app.creature

import v5.Vector3
import y5.ArmatureBody
import y5.ArmatureFactory

/**
 * Wires the body to the creature's display container and renames that container "body" at
 * construction.
 */
abstract class CreatureBody(creature: CreatureActor, armatureFactory: ArmatureFactory) : ArmatureBody(creature.container) {
    protected var baseTransform: Vector3 = Vector3()

    init {
        setArmatureFactory(armatureFactory)
        creature.container.name = "body"
    }

    companion object {
    }
}
