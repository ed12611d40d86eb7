package ralmeLor.clientDataModels

import ralmeLor.common.NameId

/**
 * Data class, so instances are equal when Location and Measure match.
 */
data class PortMeasure(val Location: NameId.PortId, val Measure: Boolean)
