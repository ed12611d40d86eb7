/*
 * Runs one SAS port on Linux. It detects whether the attached disk is an ATA drive behind a
 * SCSI-to-ATA translation layer or a native SCSI disk, and builds an ATAPassThroughDisk or a
 * SasDisk to match. Readiness comes from sysfs, lsscsi, sg_turs and a kernel rescan, since there
 * are no real ATA registers to poll. WaitRDY toggles an emulated ATA status so ReadStatusImmediate
 * can report busy and ready like a real ATA channel. The usual order is WaitRDY, then
 * IdentifyDevice, which calls InitializeDisk, then CreateDisk with the status IdentifyDevice
 * returned.
 */
package DalmeTix.Sas;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ExtensionSCSIChannel;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.SasDeviceRecognizer;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

public class SasChannel extends ExtensionSCSIChannel
{

    /**
     * SCSI-to-ATA translation layers report this vendor string in INQUIRY, so it tells an ATA
     * drive from a native SAS one.
     */
    private static final String ATA_VENDOR_ID = "ATA";

    private static final String SAS_PORT = "/sys/class/sas_port/port-%d:%d";

    private static final String SAS_DEVICE_SUBFOLDER = "/device/end_device-%d:%d/";

    private static final String SAS_DETECT_DEVICE_SUBFOLDER = "/device/port/";

    private static final String SAS_DEVICE_PATTERN = "end_device-%d:";

    private static final String SG_PATH = "/dev/sg%s";

    /**
     * Holds the busy and ready bits that WaitRDY sets and ReadStatusImmediate reads back.
     */
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();

    public SasChannel(SasController controller)
    {
        super(controller, PortCommutation.SAS);
    }

    /**
     * Reads the sysfs vendor node at host SystemId, channel 0, target osDeviceId, lun 0. A missing
     * node or a read failure returns false, so the disk is then handled as native SAS.
     */
    private boolean IsAtaPassThroughDisk(int osDeviceId)
    {
        SasController controller = (SasController)__Controller;
        String vendorFilePath = String.format("/sys/class/scsi_device/%d:0:%d:0/device/vendor", controller.SystemId(), osDeviceId);
        File file = new File(vendorFilePath);

        if (!file.exists())
        {
            return false;
        }

        String text = "";

        try
        {
            text = Helper.ReadTextFile(file);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteWarning(ex);

            return false;
        }

        // A contains test still matches when the vendor field is padded with spaces.
        return text.contains(ATA_VENDOR_ID);
    }

    public Object InitializeDisk() throws SCSIDeviceException
    {
        // The disk letters are filled in by WaitRDY through GetDiskLetters, so WaitRDY must run
        // before this.
        if (__DiskLetters == null || __DiskLetters.isEmpty())
        {
            throw new SCSIDeviceException("Initialization error: Disk letter is empty");
        }

        // Kept outside the try so the finally block stops the temporary disk on every path: a
        // returned result, a thrown error, or a failed identify.
        SCSIDisk disk = null;
        try
        {
            int scsiDiskId = SasDeviceRecognizer.GetScsiDiskId(this);
            if (IsAtaPassThroughDisk(scsiDiskId))
            {
                ATAPassThroughDisk atpDisk = new ATAPassThroughDisk(this, __DiskLetters, scsiDiskId);
                disk = atpDisk;
                Result identifyResult = atpDisk.Identify();
                if (identifyResult.IsNotOK())
                {
                    throw new SCSIDeviceException("Initialization error: Identification error");
                }
                // An ATA disk returns its identify data; IdentifyDevice treats any result that is
                // not SCSIDeviceInfo as a byte array.
                return atpDisk.IdentifyData();
            }
            else
            {
                disk = new SasDisk(this, __DiskLetters, scsiDiskId);
                Result result = disk.ScsiInquiry();
                if (result.IsNotOK())
                {
                    throw new SCSIDeviceException("Initialization error: ScsiInquiry error");
                }
                return ((SasDisk)disk).DeviceInformation();
            }
        }
        finally
        {
            if (disk != null)
            {
                disk.Stop();
            }
        }
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        // A zero or negative timeout becomes 20000 ms.
        if (timeout <= 0)
        {
            timeout = 20000;
        }

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        ATAResult waitRes = WaitRDY(location, timeout);

        if (waitRes != ATAResult.ataOk)
        {
            // Once the wait fails, the status stays not detected even if InitializeDisk later
            // succeeds, because nothing sets it back.
            status = ATAIdentifyStatus.idsNotDetected;
        }

        // The empty array is kept when initialization throws, so the result falls through to the
        // ATA form with no data.
        Object identifyData = new byte[0];

        try {
            identifyData = InitializeDisk();
        } catch (SCSIDeviceException ex) {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        
        ATAIdentifyStatusWithData result = (identifyData instanceof SCSIDeviceInfo)
            ? new SCSIIdentifyStatusWithData(status, (SCSIDeviceInfo)identifyData)
            : new ATAIdentifyStatusWithData(status, (byte[])identifyData);

        return result;
    }

    /**
     * The disk kind is chosen again from the sysfs vendor, not from the type of status. For a
     * native disk, status must be a SCSIIdentifyStatusWithData, or the cast throws
     * ClassCastException.
     */
    public ATADisk CreateDisk(ATAIdentifyStatusWithData status)
    {
        if (IsAtaPassThroughDisk(SasDeviceRecognizer.GetScsiDiskId(this)))
        {
            ATAPassThroughDisk device = new ATAPassThroughDisk(this, __DiskLetters, DiskID());
            device.UpdateIdentifyData(status.DeviceInfo());

            return device;
        }

        SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
        SasDisk disk = new SasDisk(this, __DiskLetters, DiskID());
        disk.UpdateDeviceInfo(deviceInfo);

        return disk;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        // Errors are ORed into __LastError so earlier bits are kept. __LastRealError holds only
        // the latest error byte.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached()
    {
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

    /**
     * Reports busy when there are no disk letters or lsscsi has no device node, so the wait loop
     * keeps polling and rescanning.
     */
    private boolean IsDeviceBusy()
    {
        if (__DiskLetters == null || __DiskLetters.isEmpty())
        {
            return true;
        }

        if (!IsLinuxIdentifiedDevice())
        {
            return true;
        }

        int controllerId = ControllerID();
        int diskId = DiskID();

        String devicePath = String.format("/sys/class/scsi_device/%d:0:%d:0/device/", controllerId, diskId);
        File busy = new File(devicePath + "/device_busy");
        File state = new File(devicePath + "/state");

        // When either sysfs node is absent, the device counts as not busy.
        if (!busy.exists() || !state.exists())
        {
            return false;
        }

        String stateText = "";
        String busyText = "";

        try
        {
            busyText = Helper.ReadTextFile(busy);
            stateText = Helper.ReadTextFile(state);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteWarning(ex);

            return false;
        }

        // Busy when device_busy begins with 1 or the kernel state is blocked. A read failure above
        // counts as not busy.
        return busyText.startsWith("1") || stateText.startsWith("blocked");
    }

    // lsscsi prints "-" instead of a device node when the OS has not attached the disk
    private boolean IsLinuxIdentifiedDevice()
    {
        String line = ShellHelper.RunShellCommand(String.format("lsscsi -s [%d:0:%d:0]", ControllerID(), DiskID()));
        return !line.endsWith("-\n");
    }

    private void Rescan()
    {
        int controllerId = ControllerID();
        int diskId = DiskID();

        // Writing 1 to the device's rescan node makes the kernel probe the disk again. The path is
        // built from the host and target ids, with channel 0 and lun 0.
        ShellHelper.RunShellCommand(String.format("echo 1 > /sys/class/scsi_device/%d:0:%d:0/device/rescan", controllerId, diskId));
    }

    /**
     * sg_turs exits with 0 only when TEST UNIT READY succeeds. Without disk letters it returns
     * false and runs no command.
     */
    private boolean TestUnitReady()
    {
        if (__DiskLetters == null || __DiskLetters.isEmpty())
        {
            return false;
        }

        String command = "sg_turs /dev/sd" + __DiskLetters;
        return ShellHelper.RunShellCommandFull(command).ExitCode() == 0;
    }

    private ATAResult WaitReadyInternal(ATADeviceLocation location, int millis)
    {
        // Letters are read again on every pass because the device node can change after a rescan.
        __DiskLetters = GetDiskLetters();

        if (!IsDeviceBusy())
        {
            return ATAResult.ataOk;
        }
        else if (millis == 0)
        {
            // A zero wait only checks once: a busy device times out at once.
            return ATAResult.ataRDYTimeout;
        }
        else
        {
            // __Counter is a shared field that the timer task increments about once per
            // millisecond. Locking on __Timer lets only one wait use it at a time.
            synchronized (__Timer)
            {
                __Counter = 0;
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() 
                    {
                        __Counter++;
                    }
                };
                // With a 1 ms period and 0 delay, __Counter roughly tracks elapsed milliseconds,
                // so with millis 10000 the loop stops once the counter passes 10000.
                __Timer.schedule(timerTask, 0, 1);

                __DiskLetters = GetDiskLetters();

                try
                {
                    while (IsDeviceBusy() && __Counter <= millis)
                    {
                        if (IsAborted())
                        {
                            // The abort request is cleared before returning, so the next operation
                            // does not see it.
                            CancelAbortCurrentOperation();
                            __Counter = 0;
                            return ATAResult.ataUserAborted;
                        }

                        if (!IsLinuxIdentifiedDevice())
                        {
                            Rescan();
                        }

                        Helper.ThreadSleep(50);
                        __DiskLetters = GetDiskLetters();

                        if (!IsLinuxIdentifiedDevice() && TestUnitReady())
                        {
                            break;
                        }
                    }

                    // The counter exceeds millis only when the loop ended by timing out, not
                    // through the break.
                    if (__Counter > millis)
                    {
                        return ATAResult.ataRDYTimeout;
                    }
                }
                finally
                {
                    // Cancelling and purging drops the task from the shared timer, so a later wait
                    // starts with a fresh counter.
                    timerTask.cancel();
                    __Timer.purge();
                }

                return ATAResult.ataOk;
            }
        }
    }

    private int DiskID()
    {
        return SasDeviceRecognizer.GetScsiDiskId(this);
    }

    private int ControllerID()
    {
        return ((SasController)__Controller).SystemId();
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        // The emulated status stays busy and not ready on timeout or abort. Ready is set only
        // after a successful wait.
        __CurrentATAStatus.SetBusy(true);
        __CurrentATAStatus.SetReady(false);

        ATAResult res = WaitReadyInternal(location, millis);

        if (res == ATAResult.ataOk && Device() instanceof SasDisk)
        {
            // Passes the refreshed target id and disk letters to an existing SasDisk, which may
            // have changed after a rescan.
            Disk().UpdateScsiData(DiskID(), __DiskLetters);
        }

        if (res == ATAResult.ataOk)
        {
            __CurrentATAStatus.SetReady(true);
            __CurrentATAStatus.SetBusy(false);
        }

        return res;
    }

    @Override
    public void Reset()
    {
        // sg_reset -d asks the kernel for a device reset on the disk's node.
        String command = "sg_reset -d /dev/sd" + __DiskLetters;
        ShellHelper.RunShellCommandFull(command);
    }

    @Override
    public boolean IsCommandRunning()
    {
        // Only SCSIDisk devices can report a running command; anything else counts as idle.
        if (!(this.Device() instanceof SCSIDisk))
        {
            return false;
        }

        return ((SCSIDisk)this.Device()).IsBusy();
    }

}
