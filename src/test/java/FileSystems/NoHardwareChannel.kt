package FileSystems

import Common.ATAResultWithData
import Common.ATAStatus

import DalmeTix.ATAChannel
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.ATARegisters
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.DataDirection
import DalmeTix.Enums.IDERegister

/**
 * FileAtaDisk belongs to a channel; register writes go nowhere and nothing else is asked of it.
 * It is channel 0 of no controller, which chooses the fill buffer the erase check compares with.
 */
internal class NoHardwareChannel : ATAChannel(null, 0) {
    override fun UniqueIndex() = 0
    override fun GetStatusForMonitor(location: ATADeviceLocation): ATAStatus = throw UnsupportedOperationException()
    override fun IdentifyDevice(location: ATADeviceLocation, timeout: Int): ATAIdentifyStatusWithData = throw UnsupportedOperationException()
    override fun ProcessATACommand(args: ATARegisters, data: ByteArray, direction: DataDirection, timeout: Int, sectorOffset: Int): ATAResultWithData = throw UnsupportedOperationException()
    override fun ProcessATACommand48(inRegs: ATARegisters, outRegs: ATARegisters, data: ByteArray, direction: DataDirection, timeout: Int, sectorOffset: Int): ATAResultWithData = throw UnsupportedOperationException()
    override fun ReadB(index: IDERegister): Byte = throw UnsupportedOperationException()
    override fun ReadSectorDirect(): ATAResultWithData = throw UnsupportedOperationException()
    override fun ReadStatus(location: ATADeviceLocation): ATAStatus = throw UnsupportedOperationException()
    override fun ReadStatusImmediate(location: ATADeviceLocation): ATAStatus = throw UnsupportedOperationException()
    override fun ReadW(register: IDERegister, location: ATADeviceLocation): Short = throw UnsupportedOperationException()
    override fun Reset(location: ATADeviceLocation) = throw UnsupportedOperationException()
    override fun WriteB(index: IDERegister, value: Byte) {}
    override fun WriteSectorDirect(data: ByteArray): Int = throw UnsupportedOperationException()
    override fun WriteW(ir: IDERegister, data: Short) {}
    override fun IsDeviceAttached() = true
    override fun InitChannel(location: ATADeviceLocation) = throw UnsupportedOperationException()
    override fun IsCommandRunning() = false
}
