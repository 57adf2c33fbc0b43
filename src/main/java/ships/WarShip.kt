package ships

import ocean.OceanLife

/** A warship or a military submarine: it sails steadily across. */
class WarShip(oceanLife: OceanLife, name: String, info: VesselBase.Companion.VesselInfo) : VesselBase(oceanLife, name, info)
