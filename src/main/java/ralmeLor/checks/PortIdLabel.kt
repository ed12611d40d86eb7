/*
 * Maps a port to its on-screen text through the port's ToStringUI.
 */
package ralmeLor.checks

import ralmeLor.common.NameId

internal object PortIdLabel  : (NameId.PortId) -> CharSequence {
    override fun invoke(port: NameId.PortId):CharSequence = port.ToStringUI()
}
