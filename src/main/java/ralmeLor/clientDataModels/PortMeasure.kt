package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * Data class, so instances are equal when location and measure match.
 */
data class PortMeasure(val location: NameId.PortId, val measure: Boolean)
