package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * Data class, so instances are equal when location and power match.
 */
data class PortPower(val location: NameId.PortId, val power: Boolean)
