/*
 * Immutable snapshot of one port's source role and power and fault flags.
 */
package ralmeLor.common

data class PortState(
    val PortId: NameId.PortId,
    val IsSource: Boolean,
    val IsPowerOn: Boolean,
    val IsPowerFault: Boolean
)
