package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * sectorNumber is a Long, so sector indexes beyond the Int range fit.
 */
data class ReadSectorModel(val sectorNumber: Long, val portId: NameId.PortId) {
}
