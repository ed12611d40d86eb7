/*
 * Holds a snapshot of an iSCSI disk's identify data: status, geometry, model, serial and the
 * portal, IQN and LUN it was reached through. It is used to check whether a device found later is
 * the same disk.
 */
package iscsi

import DalmeTix.ATADevice
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.Enums.ATAIdentifyStatus

public class IScsiIdStatus(status: ATAIdentifyStatus, SectorsCount: Long, SectorSize: Int, Model: String, Serial: String, IpPort: String, IQN: String, Lun: Int) : ATAIdentifyStatusWithData(status) {
  public val Model: String;
  public val Serial: String;
  /**
   * IP and port portion of a connection string
   */
  public val IpPort: String;
  /**
   * Target portion of a connection string
   */
  public val IQN: String;
  public val Lun: Int;
  public val SectorsCount : Long;
  public val SectorSize : Int;
  init {
    this.SectorSize = SectorSize;
    this.SectorsCount = SectorsCount;
    this.Model = Model;
    this.Serial = Serial;
    this.IpPort = IpPort;
    this.IQN = IQN;
    this.Lun = Lun;
  }


  override fun ModelSerialFirmwareEquals(oldDevice: ATADevice?): Boolean {
    // Only IScsiDisk devices can match. Model, serial, sector size and sector count must all be
    // equal, while portal, IQN and LUN are not compared. Asking the old disk for its geometry may
    // trigger its ReadCapacity.
    if (oldDevice is IScsiDisk)
    {
      return oldDevice!!.Model() == this.Model && oldDevice!!.SerialNumber() == this.Serial && oldDevice!!.SectorSize() == this.SectorSize && oldDevice!!.SectorCount() == this.SectorsCount;
    } else
      return false;
  }

}
