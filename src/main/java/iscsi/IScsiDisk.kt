/*
 * Represents one iSCSI LUN as a SCSI disk. Sector size and count are cached from ReadCapacity on
 * first use. Readiness comes from polling the kernel's sysfs state file, and sector reads run on a
 * single-thread executor so a timeout can be applied. idStatus joins these results with the
 * channel's connection data into an identify record.
 */
package iscsi

import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.SCSI.DeviceConfigurationIdentifySector
import DalmeTix.SCSI.SCSIDisk

import Common.ATAResultWithData
import Common.Enums.ATAResult
import Common.Result

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class IScsiDisk(channel: IScsiChannel?, deviceLetters: String?, linuxDeviceId: Int, isSource: Boolean) : SCSIDisk(channel, deviceLetters, linuxDeviceId) {
  /**
   * Making public
   */
  override fun Channel(): IScsiChannel {
    return super.Channel() as IScsiChannel
  }

  override fun SetMaxAddress(lba: Long): ATAResultWithData {
    TODO("Not yet implemented");
  }

  override fun ReadDeviceConfigurationOverlay(): Result {
    TODO("Not yet implemented");
  }

  override fun SetDeviceConfigurationOverlay(dco: DeviceConfigurationIdentifySector?): Result {
    TODO("Not yet implemented");
  }

  override fun RestoreDeviceConfigurationOverlay(): Result {
    TODO("Not yet implemented");
  }

    /**
     * A source disk is opened read-only, so only target disks accept writes.
     */
    init {
    __IsReadOnly = isSource
  }

  /**
   * -1 means not read yet; the first SectorSize or SectorCount call fills both fields through
   * ReadCapacity.
   */
  private var __SectorSize : Int = -1;

  override fun SectorSize(): Int {
    if (__SectorSize == -1) {
      ReadCapacity();
    }
    return __SectorSize;
  }

  private var __SectorCount : Long = -1;

  override fun SectorCount(): Long {
    if (__SectorCount == -1L) {
      ReadCapacity();
    }
    return __SectorCount;
  }

  /**
   * The base result holds the sector count in Number() and the sector size in IntegerSubresult().
   */
  override fun ReadCapacity(): Result {
    val res = super.ReadCapacity()
    __SectorCount = res.Number();
    __SectorSize = res.IntegerSubresult();
    return res;
  }

  /**
   * Waits until the device state in sysfs reports "running".
   */
  override fun WaitRDY(millis: Int): ATAResult {
      val startMillis = System.currentTimeMillis();
      // The path uses the OS device id as host, fixed 0:0 channel and id, and the channel's LUN,
      // for example 3:0:0:1 for id 3 and LUN 1.
      val path = "/sys/class/scsi_device/${OSDeviceId()}:0:0:${Channel().lun}/device/state";
      // Polls with no sleep until the file reads "running" or the time is used up. With millis 0
      // there is exactly one check, because elapsed is already at least 0.
      do {
          if (Files.exists(Paths.get(path))) {
              val readed = Files.readAllLines(Paths.get(path));
              if (readed.first() == "running")
                  return ATAResult.ataOk;
          }
          val elapsedMillis = System.currentTimeMillis() - startMillis;
          if (elapsedMillis >= millis)
              break;
      } while (true)

      return ATAResult.ataRDYTimeout;
  }

  override fun GetPowerOnChannel(): Boolean {
      return true;
  }

  override fun CloseDevice() {
    __ReadThread.shutdown();
    Stop();
    super.CloseDevice();
  }

  /**
   * Runs calls with timeout inside another thread. If timeout, thread will be exposed to the rogue state.
   */
  override fun DoReadSectors(buffer: ByteBuffer?, deviceId: Int, LBA48Supported: Boolean, useDMA: Boolean, LBA: Long, LBCount: Int, timeout: Int): Int {
      // The base read runs on __ReadThread, and this thread waits for it for at most the timeout.
      val readTask = Callable { super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout) };
    val future = __ReadThread.submit(readTask)
    try {
      val readed = future.get(timeout.toLong(), TimeUnit.MILLISECONDS);
      // Returns 0 only when the base read returned 0. A null or nonzero result, or any exception
      // other than a timeout, gives 0x51, and a timeout gives 0x10000.
      return if(readed == null || readed != 0) 0x51 else 0;
    } catch (toe : TimeoutException) {
      return 0x10000;
    } catch (ee : java.lang.Exception) {
      return 0x51;
    }
  }

  private val __ReadThread = Executors.newSingleThreadExecutor();

  val idStatus: IScsiIdStatus
    get() {
      // Capacity is read again on every access, so the sector values are current.
      ReadCapacity();
    val status : ATAIdentifyStatus;
    status = if (WaitRDY(0) == ATAResult.ataOk) ATAIdentifyStatus.idsDiskDetected
    else ATAIdentifyStatus.idsNotDetected
    return IScsiIdStatus(status, SectorCount(), SectorSize(), Model(), SerialNumber(), Channel().connection.IPPort, Channel().connection.IQN, Channel().lun);
    }
}
