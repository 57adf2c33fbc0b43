package cat

import app.armature2.ArmatureFactory
import app.creature.CreatureActor
import app.creature.CreatureBody

/** The body of a cat (its "cat" armatures), in one of its poses ([STANDING]...). */
class CatBody(cat: CreatureActor, armatureFactory: ArmatureFactory) : CreatureBody(cat, armatureFactory) {
    companion object {
        const val STANDING = CreatureBody.STANDING
    }
}
