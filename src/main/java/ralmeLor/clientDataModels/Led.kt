package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * Data class, so equality compares both Location and IsTurnedOn.
 */
data class Led(val Location: NameId.PortId, val IsTurnedOn: Boolean)
