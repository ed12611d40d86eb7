package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * Data class, so equality compares both location and IsTurnedOn.
 */
data class Led(val location: NameId.PortId, val IsTurnedOn: Boolean)
