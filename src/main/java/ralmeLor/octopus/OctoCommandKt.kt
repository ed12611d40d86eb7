@file:JvmName("OctoCommandKt")

package ralmeLor.octopus

import ralmeLor.common.NameId.PortId

/**
 * Only SATA1 to SATA6 and IDE ports map; any other port throws IllegalArgumentException.
 */
fun PortId.ToMask(): Byte = when (this) {
    PortId.SATA1 -> 0b0000_1101
    PortId.SATA2 -> 0b0001_0001
    PortId.SATA3 -> 0b0001_0101
    PortId.SATA4 -> 0b0000_1111
    PortId.SATA5 -> 0b0001_0011
    PortId.SATA6 -> 0b0001_0111
    is PortId.IDE -> 0b0001_1001
    else -> throw IllegalArgumentException("$this port is unsupported in Octopus")
}
