package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * SectorNumber is a Long, so sector indexes beyond the Int range fit.
 */
data class ReadSectorModel(val SectorNumber: Long, val PortId: NameId.PortId) {
}
