package ships

import ocean.OceanLife

/** A cargo ship, ferry or carrier: it sails steadily across. */
class CargoShip(oceanLife: OceanLife, name: String, info: VesselBase.Companion.VesselInfo) : VesselBase(oceanLife, name, info)
