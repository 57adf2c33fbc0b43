package landscape

/** A point of the landscape's vector space: x across, y up (NaN: on the ground), z in depth. */
class VectorPoint(@JvmField var x: Float, @JvmField var y: Float, @JvmField var z: Float)
