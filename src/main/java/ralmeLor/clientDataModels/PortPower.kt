package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * Data class, so instances are equal when Location and Power match.
 */
data class PortPower(val Location: NameId.PortId, val Power: Boolean)
