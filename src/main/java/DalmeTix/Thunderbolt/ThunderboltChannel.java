/*
 * Drives a Thunderbolt-attached SCSI disk behind an ATA-style channel interface by emulating ATA
 * status. IdentifyDevice waits for readiness, then InitializeDisk probes the disk with a SCSI
 * inquiry through a temporary ThunderboltDevice. The outcome sets the emulated ready state that
 * ReadStatusImmediate later reports. CreateDisk builds the lasting device from the identify
 * result. Attachment is tested through the base ready wait with a zero timeout, with one retry
 * after a SCSI host rescan.
 */
package DalmeTix.Thunderbolt;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ExtensionSCSIChannel;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.ThunderboltRecognizer;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Result;
import Common.ShellHelper;

public class ThunderboltChannel extends ExtensionSCSIChannel {

    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();

    public ThunderboltChannel(final ThunderboltController controller) {
        super(controller, PortCommutation.Thunderbolt);
    }

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    /**
     * Returns false when no host number is found (-1) or anything throws. Otherwise it writes "0 0
     * 0" to the host's sysfs scan file, e.g. host 3 gives /sys/class/scsi_host/host3/scan, which
     * requests a scan of channel 0, target 0, LUN 0.
     */
    private boolean TryRescanHost(final String diskLetters) {
        try {
            final int host = ThunderboltRecognizer.GetHost(diskLetters);
            if (host == -1) {
                return false;
            }
            final String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(rescan);
            return true;
        }
        catch(final Exception e) {
            return false;
        }
    }

    /**
     * The rescan happens only if the first check fails, and success then needs a second check
     * after the rescan.
     */
    public boolean DeviceAttachedWithHostRescan(final String deviceLetters) {
        if (!this.IsDeviceAttached()) {
            if (!TryRescanHost(deviceLetters) || !this.IsDeviceAttached()) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected String GetDiskLetters() {
        // A null from the recognizer becomes an empty string, which InitializeDisk rejects with a
        // SCSIDeviceException.
        final String letters = ThunderboltRecognizer.GetDiskLetters();
        return (letters != null) ? letters : "";
    }

    /**
     * The probe device is stopped in the finally block whether the inquiry succeeds, fails or
     * throws.
     */
    public SCSIIdentifyStatusWithData InitializeDisk()
            throws SCSIDeviceException {
        if ((__DiskLetters == null) || (__DiskLetters.isEmpty())) {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }

        final ThunderboltDevice device = new ThunderboltDevice(this, __DiskLetters);
        try {
            final Result identifyResult = device.ScsiInquiry();
            if (identifyResult.IsNotOK()) {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }
            return new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.DeviceInformation());
        }
        finally {
            device.Stop();
        }
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(final ATADeviceLocation location, final int timeout) {
        ATAIdentifyStatusWithData result;
        if(location == null) throw new IllegalArgumentException("location");

        // A zero or negative timeout becomes 20000.
        final int internalTimeout = (timeout <= 0) ? 20000 : timeout;

        final ATAResult waitRes = this.WaitRDY(location, internalTimeout);
        if (waitRes == ATAResult.ataOk) {
            try {
                result = InitializeDisk();
            } catch (SCSIDeviceException ex) {
                // Если не прошла инициализация, то считаем диск не обнаруженным
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        }
        else {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }

        // Marks the emulated status ready only for idsDiskDetected; any failure path clears it.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);

        return result;
    }

    /**
     * Returns null for any status that is not SCSI identify data, such as the not-detected results
     * built in IdentifyDevice.
     */
    public ThunderboltDevice CreateDisk(ATAIdentifyStatusWithData status) {
        if (status instanceof SCSIIdentifyStatusWithData) {
            SCSIIdentifyStatusWithData data = (SCSIIdentifyStatusWithData) status;

            SCSIDeviceInfo deviceInfo = data.SCSIDeviceInformation();
            ThunderboltDevice device = new ThunderboltDevice(this, __DiskLetters);

            device.UpdateDeviceInformation(deviceInfo);

            return device;
        }

        return null;
    }

    @Override
    public ATAStatus ReadStatusImmediate(final ATADeviceLocation location) {
        final byte statusByte = __CurrentATAStatus.StatusByte();
        final byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        // The error byte is ORed into __LastError, so bits accumulate across reads (0x04 then 0x10
        // gives 0x14), while __LastRealError keeps only the latest byte.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached() {
        // Uses the base ready wait at the master location with a zero timeout.
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

}
