/*
 * Adapts the SCSI channel base to an iSCSI connection backed by exactly one IScsiDisk. The channel
 * builds that disk, puts it into the base device slot, and sends readiness, identify, letter and
 * close calls to it. The source flag marks the channel as read-only source rather than target.
 */
package iscsi

import DalmeTix.ATADevice
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.PortCommutation
import DalmeTix.SCSI.SCSIChannel

import Common.ATAStatus
import Common.Enums.ATAResult

class IScsiChannel(controller: IScsiController?, channelIndex: Byte, deviceLetter: String, __IsSource: Boolean, public val connection : IScsiConnection, public val lun : Int, osIndex: Int) : SCSIChannel(controller, channelIndex, PortCommutation.iSCSI) {

  private val __IsSource = __IsSource;

  /**
   * Unlike base class, this class have just one device
   */
  private val __Disk: IScsiDisk

  /**
   * The disk must exist and sit in slot 0 before any base-class call reads __Devices.
   */
  init {
    __Disk = IScsiDisk(this, deviceLetter, osIndex, __IsSource);
    __Devices[0] = __Disk
  }

  override fun IsTarget(): Boolean {
    return !this.__IsSource;
  }

  override fun Device(): ATADevice {
    //Overloading the __Devices array, in case if base class updates device already
    if (__Devices[0] !is IScsiDisk)
      __Devices[0] = __Disk;
    return super.Device()
  }

  override fun DiskLetters(): String {
    return Disk().DeviceLetters();
  }

  override fun GetDiskLetters(): String {
    return DiskLetters();
  }

  override fun Devices(): Array<ATADevice> {
    return arrayOf(Device());
  }

  override fun Disk(): IScsiDisk {
    return Device() as IScsiDisk
  }

  fun Close() {
    Disk().CloseDevice()
  }

  override fun WaitRDY(location: ATADeviceLocation?, millis: Int): ATAResult {
    return Disk().WaitRDY(millis);
  }

  override fun IsDeviceAttached(): Boolean {
    // A zero timeout makes the disk check the sysfs state exactly once, without waiting.
    return WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk
  }

  override fun ReadStatusImmediate(location: ATADeviceLocation?): ATAStatus {
    // Reports ready without querying the device; readiness is checked only through WaitRDY.
    return ATAStatus.ReadyStatus();
  }

  override fun IdentifyDevice(location: ATADeviceLocation?, timeout: Int): ATAIdentifyStatusWithData {
    // Location and timeout are ignored; each call re-reads capacity and checks the state once
    // through idStatus.
    return Disk().idStatus;
  }

}
