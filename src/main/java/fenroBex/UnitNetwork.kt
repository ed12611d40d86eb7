/*
 * Forwards multicast-server pause requests to the UnitCore singleton.
 */
package fenroBex

import MeltaNix.UnitCore
import ralmeLor.common.IUnitNetwork

class UnitNetwork : IUnitNetwork {
    override fun PauseMulticastServer(isPause: Boolean) {
        UnitCore.Instance().PauseMulticastServer(isPause)
    }
}
