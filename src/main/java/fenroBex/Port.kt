/*
 * Adapts one ATA channel to the port interface, always working on its master device. Power control
 * goes through the GPIO mediator and only when the port id reports power support.
 * PowerOnAndIdentify chains the steps in order: power on, wait for attachment, WaitReady, then
 * IdentifyDevice, which replaces the channel's master device object. Sector reads and writes use
 * the current master disk with a 20000 timeout and fall back to an empty buffer or Error when
 * there is no disk or no result.
 */
package fenroBex

import DalmeTix.ATAChannel
import DalmeTix.ATADisk
import DalmeTix.ATADiskHelper
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.Enums.IOMode
import DalmeTix.GPIO.GPIOMediator

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Buffers.CopyBufferManager
import Common.DiskResultWithData
import Common.Enums.ATAResult
import Common.Enums.DiskResult
import Common.Helper

import ralmeLor.common.IDevice
import ralmeLor.common.IPort
import ralmeLor.common.NameId

class Port(private val __Channel: ATAChannel): IPort
{
    override val id: NameId.PortId = NameId.PortId.FromATAChannel(__Channel)
    // Null whenever the master device is not an ATADisk, such as an unknown device.
    override val disk: ATADisk?
            get() {
                val device = __Channel.MasterDevice()
                return (device as? ATADisk)
            }

    override val device: IDevice
                get() = FromATADevice(this, __Channel.MasterDevice())

    override fun WaitReady(timeout: Int): DiskResult
        = when(__Channel.WaitRDY(ATADeviceLocation.dlMaster, timeout))
    {
        ATAResult.ataOk -> DiskResult.Ok
        ATAResult.ataRDYTimeout,
        ATAResult.ataDRQTimeout,
        ATAResult.ataHangUp -> DiskResult.Timeout
        ATAResult.ataERR -> DiskResult.Error
        ATAResult.ataUserAborted -> DiskResult.Aborted
    }


    override fun Reset() = __Channel.Reset(ATADeviceLocation.dlMaster)

    override fun SwitchPower(value: Boolean)
    {
        if(id.IsPowerSupported)
        {
            GPIOMediator.Instance().SetPower(id.GPIOIndex, value)
        }
    }

    override fun IdentifyDevice(timeout: Int): DiskResult
    {
        val identifyResult = __Channel.IdentifyDevice(
            ATADeviceLocation.dlMaster,
            timeout)
        // The previous master device is read before replacement so the helper can build the new
        // device from both it and the identify result; the channel's master is replaced whatever
        // the status.
        val oldDevice = __Channel.MasterDevice()
        val newDevice = ATADiskHelper.CreateDetectedDisk(
            __Channel,
            ATADeviceLocation.dlMaster,
            oldDevice,
            identifyResult)
        __Channel.SetMasterDevice(newDevice)
        return when(identifyResult.Status())
        {
            ATAIdentifyStatus.idsNotDetected -> DiskResult.Error
            ATAIdentifyStatus.idsDiskDetected -> DiskResult.Ok
            // A detected CD-ROM counts as an Error because only disks are served.
            ATAIdentifyStatus.idsCDROMDetected -> DiskResult.Error
            ATAIdentifyStatus.idsTimeout -> DiskResult.Timeout
            ATAIdentifyStatus.idsAborted -> DiskResult.Aborted
        }
    }

    // Does nothing on ports without power support. The optional one-second wait comes before the
    // status check, and spin-down is sent only if the drive reports ready, but power is cut either
    // way.
    override fun SafePowerDown(waitFlushAfterWrite: Boolean, timeout: Int)
    {
        if(!id.IsPowerSupported) return

        if(waitFlushAfterWrite)
        {
            Helper.ThreadSleep(1000)
        }

        if(__Channel.ReadStatus(ATADeviceLocation.dlMaster).IsReady())
        {
            __Channel.SpinDown(ATADeviceLocation.dlMaster, timeout)
        }
        SwitchPower(false)
    }

    // A failed attach returns Error and a failed WaitReady returns its result, both with power
    // left on. After identify, power is switched off only on Error or Aborted, so a Timeout leaves
    // the drive powered.
    override fun PowerOnAndIdentify(timeout: Int,readExtendedInfo:Boolean): DiskResult
    {
        SwitchPower(true)

        if(!__Channel.WaitDeviceAttached()) return DiskResult.Error

        val waitReadyResult = WaitReady(timeout)

        if(waitReadyResult!=DiskResult.Ok) return waitReadyResult

        val identifyResult = IdentifyDevice(timeout)

        if(identifyResult == DiskResult.Aborted|| identifyResult==DiskResult.Error)
        {
            SwitchPower(false)
        }

        return identifyResult
    }

    override fun ReadSectors(range: Block): CopyBuffer
    {
        val disk = disk?:return CopyBuffer(DiskResultWithData.CreateEmpty())
        // Reads use DMA; a null result from the disk is turned into an empty buffer, the same as
        // having no disk.
        return disk.ReadSectors(range.LBA(), range.CountAsInt(), IOMode.DMA, 20000) ?: CopyBuffer(DiskResultWithData.CreateEmpty())
    }

    override fun WriteSectors(range: Block, buffer: CopyBuffer): DiskResult
    {
        val disk = disk?:return DiskResult.Error
        // A missing disk or a null write result both become Error.
        return disk.WriteSectors(buffer,range.LBA(), range.CountAsInt(), 20000)?.DiskResult() ?: DiskResult.Error
    }

    // Allocation is tied to the current master disk, which may be null here.
    override fun AllocateBuffer(): CopyBuffer { return CopyBufferManager.Instance().Allocate(disk)}

    override fun FreeBuffer(buffer: CopyBuffer) { CopyBufferManager.Instance().Free(buffer)}
}
