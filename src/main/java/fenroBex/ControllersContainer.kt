/*
 * Wraps an array of ATA controllers as one flat list of ports, building one Port per channel at
 * construction, and looks ports up by location.
 */
package fenroBex

import DalmeTix.ATAController

import ralmeLor.common.IControllersContainer
import ralmeLor.common.IPort
import ralmeLor.common.NameId

class ControllersContainer(private val __Controllers: Array<ATAController>) : IControllersContainer {
    override val ports: List<IPort> = __Controllers.flatMap {
        controller -> controller.Channels().map { channel ->
            Port(channel)
        } }

    override fun GetPort(portLocation: NameId.PortId): IPort? {
        // Linear search over the fixed list; the first port with an equal id wins, and null means
        // no channel matched.
        return ports.firstOrNull { it.id == portLocation }
    }
}
