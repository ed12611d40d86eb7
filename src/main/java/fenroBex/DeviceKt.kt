/*
 * Maps a channel's ATA device object to a device description for the caller.
 */
package fenroBex

import DalmeTix.ATADevice
import DalmeTix.ATADisk
import DalmeTix.ATAUnknownDevice

import ralmeLor.common.IDevice

fun FromATADevice (port: Port, device: ATADevice): IDevice{
    return when(device){
        is ATADisk-> Device(port, device)
        is ATAUnknownDevice-> UnknownDevice()
        else -> throw UnsupportedOperationException()
    }
}
