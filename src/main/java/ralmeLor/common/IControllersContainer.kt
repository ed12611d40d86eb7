/*
 * Gives access to all ports and a lookup by id that may return null.
 */
package ralmeLor.common

import ralmeLor.common.NameId.PortId

interface IControllersContainer {
    fun GetPort(portLocation: PortId): IPort?
    val ports: kotlin.collections.List<IPort>
}
