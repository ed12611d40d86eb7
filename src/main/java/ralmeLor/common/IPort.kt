/*
 * Drives one storage port: power, reset, readiness waits and device identification, then sector
 * reads and writes on Block ranges through CopyBuffer objects. Buffers come from AllocateBuffer
 * and go back through FreeBuffer.
 */
package ralmeLor.common

import DalmeTix.ATADevice

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Enums.DiskResult

import ralmeLor.common.NameId.PortId

interface IPort {
    val id: PortId
    /**
     * Nullable, so callers must check for null before using it.
     */
    val disk: ATADevice?
    val device: IDevice

    fun WaitReady(timeout: Int): DiskResult
    fun Reset()
    fun SwitchPower(value: Boolean)
    fun IdentifyDevice(timeout: Int): DiskResult

    fun SafePowerDown(waitFlushAfterWrite: Boolean = true, timeout: Int = 3000)
    /**
     * By default it waits up to 30000 and skips extended info.
     */
    fun PowerOnAndIdentify(timeout: Int = 30000, readExtendedInfo: Boolean = false): DiskResult

    fun ReadSectors(range: Block): CopyBuffer
    fun WriteSectors(range: Block, buffer: CopyBuffer): DiskResult

    fun AllocateBuffer(): CopyBuffer
    fun FreeBuffer(buffer: CopyBuffer)
}
