/*
 * Adapts a USB mass-storage port to the ATA channel interface. WaitRDY checks readiness through
 * the base class, rescans the SCSI host once on failure, then looks up the Linux device id, sets
 * max_sectors to 256 and sets the connected flag. IdentifyDevice needs that id: it runs
 * InitializeDisk, which tries ATA identify on a USBDisk and falls back to SCSI inquiry on a
 * USBFlash. CreateDisk later builds the matching device from the returned status. ATA status is
 * emulated, and raw ATA commands and direct sector transfers throw UnsupportedOperationException.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.X11SDVRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Result;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class USBChannel extends SCSIChannel {
    /**
     * IsNvmeAdapter compares the stored vendor and product ids against these three constants.
     */
    public final static int VENDOR_JMICRON = 0x152D;
    public final static int JMICRON_NVME_ADAPTER1_PRODUCT_ID = 0x0583;
    public final static int JMICRON_NVME_ADAPTER2_PRODUCT_ID = 0x0562;

    /**
     * 0x12 is 18 bytes, the size of the direct buffer allocated in the constructor for native
     * sense data.
     */
    protected static final byte USB_SENSE_BUFFER_LENGTH = 0x12;
    private boolean __IsUSBHub = false;
    private byte __Lun = 0;
    /**
     * Holds -1 until SetBus assigns a bus.
     */
    private byte __SelectedBus = -1;
    private byte __SelectedOSChannelId;
    /**
     * Keeps the caller's array reference, which AvailableOSChannelIds returns as is.
     */
    private final byte[] __AvailableOSChannelIds;
    /**
     * Supplies the status and error bytes that ReadStatusImmediate reports; IdentifyDevice sets
     * its ready flag.
     */
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();
    /**
     * Assigned in WaitRDY from X11SDVRecognizer, where -1 means no device was found;
     * InitializeDisk and CreateDisk refuse to proceed on -1.
     */
    private int __LinuxDeviceId;
    /**
     * Device attach flag
     */
    private boolean __DeviceConnected = false;
    private long __IdProduct = 0;
    private long __IdVendor = 0;
    // Native buffer for getting sense data from driver.
    protected final ByteBuffer __BufferForSenseData;


    public USBChannel(ATAController controller, byte[] osChannelIds, byte channelIndex) {
        super(controller, channelIndex, PortCommutation.USB);
        __AvailableOSChannelIds = osChannelIds;
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
    }

    @Override
    public int GPIOIndex() {
        // GPIO lines for USB ports start at 6, so channel index 0 maps to 6 and index 1 maps to 7.
        return 6 + __Index;
    }

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData() {
        return __BufferForSenseData;
    }
    // region Fields public
    public void SetIsUSBHub(boolean value) {
        __IsUSBHub = value;
    }

    public void SetBus(byte value) {
        __SelectedBus = value;
    }

    public void SetOSChannelId(byte value) {
        __SelectedOSChannelId = value;
    }

    public void SetLun(byte value) {
        __Lun = value;
    }

    public void SetIdProduct(long idProduct) {
        __IdProduct = idProduct;
    }

    public void SetIdVendor(long idVendor) {
        __IdVendor = idVendor;
    }

    public long GetIdProduct() {
        return __IdProduct;
    }

    public long GetIdVendor() {
        return __IdVendor;
    }

    public boolean IsNvmeAdapter() {
        // True only for vendor 0x152D with product 0x0583 or 0x0562; for example, vendor 0x152D
        // with product 0x0562 gives true.
        return __IdVendor == VENDOR_JMICRON &&
                (__IdProduct == JMICRON_NVME_ADAPTER1_PRODUCT_ID || __IdProduct == JMICRON_NVME_ADAPTER2_PRODUCT_ID);
    }

    public byte GetBus() {
        return __SelectedBus;
    }

    public byte GetLun() {
        return __Lun;
    }

    public byte OSChannelId() {
        return __SelectedOSChannelId;
    }

    public byte[] AvailableOSChannelIds() {
        return __AvailableOSChannelIds;
    }
    // endregion

    @Override
    public USBController Controller() {
        return (USBController) __Controller;
    }

    public USBDevice USBDevice() {
        // Returns null when the channel has no device or its device is not a USBDevice.
        ATADevice device = Device();
        if (device instanceof USBDevice) {
            return (USBDevice) device;
        }
        return null;
    }

    public ATAIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException {
        // Needs non-empty disk letters and a detected Linux device id, normally set by a prior
        // successful WaitRDY.
        if (__DiskLetters == null || __DiskLetters.isEmpty()) {
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }
        if(__LinuxDeviceId == -1) {
            throw new SCSIDeviceException("Initialization error: device is not detected");
        }
        USBDevice device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        try {
            Result identifyResult = device.Identify();
            // When ATA identify fails, the USBDisk is stopped before a USBFlash replaces it. The
            // finally block only stops the device that ends up in the variable.
            if (identifyResult.IsNotOK()) {
                // ATA identify failed - retry as a flash device via SCSI inquiry
                device.Stop();
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                identifyResult = device.ScsiInquiry();
            }
            if (identifyResult.IsNotOK()) {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }

            ATAIdentifyStatusWithData result;
            if (device instanceof USBFlash) {
                result = new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected,
                        ((USBFlash) device).DeviceInformation());
            }
            else {
                // A removable drive, or a bridge without SAT-16 support, is marked to be created
                // as a flash device; a fixed disk whose bridge lacks SAT-16 therefore becomes a
                // USBFlash.
                boolean createFlashDrive = device.IsRemovableDrive() || !device.HasSat16Support();
                result = new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.IdentifyData(),
                        createFlashDrive, device.BridgeType());
            }

            return result;
        }
        finally {
            // Runs on success and on every exception, so the probe device is always stopped;
            // CreateDisk builds the working device later.
            device.Stop();
        }
    }

    public USBDevice CreateDisk(ATAIdentifyStatusWithData status) {
        // Returns null when no Linux device id was found or the status type is neither SCSI nor
        // USB-ATA.
        if (__LinuxDeviceId == -1) {
            return null;
        }
        if (status instanceof SCSIIdentifyStatusWithData) {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();

            USBFlash flash = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            flash.UpdateDeviceInformation(deviceInfo);
            return flash;
        }
        else if (status instanceof USBATAIdentifyStatusWithData) {
            USBATAIdentifyStatusWithData usbStatus = (USBATAIdentifyStatusWithData) status;
            USBDevice device;
            if (usbStatus.CreateUSBFlashDrive()) {
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
                // Runs inquiry so the flash device gets its SCSI information; the inquiry result
                // itself is not checked.
                device.ScsiInquiry();
            } else {
                device = new USBDisk(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
            }
            // Both branches copy the identify data from the status into the new device.
            device.UpdateIdentifyData(status.DeviceInfo());
            return device;
        }
        return null;
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }
        if (timeout <= 0) {
            // A zero or negative timeout is replaced by a default of 20000 ms.
            timeout = 20000;
        }
        ATAIdentifyStatusWithData result;
        ATAResult waitRes = WaitRDY(location, timeout);
        if (waitRes == ATAResult.ataOk) {
            try {
                result = InitializeDisk();
            } catch (SCSIDeviceException ex) {
                // Any initialization failure is reported as not detected with empty identify data,
                // so callers never see SCSIDeviceException.
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        } else {
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }
        // Emulated readiness follows the outcome, so ReadStatusImmediate reports ready only after
        // a detected disk.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    private void PatchMaxSectors(int maxSectors) {
        String devicePath = X11SDVRecognizer.ScsiUSBDevicePath(this);
        // Builds a shell command such as "echo 256 > <device path>/max_sectors" to limit the
        // transfer size per request.
        String command = String.format("echo %d > %s", maxSectors, devicePath + "/max_sectors");
        ShellHelper.RunShellCommandStdOut(command);

    }

    private boolean TryRescanHost() {
        try {
            int host = X11SDVRecognizer.GetUsbDeviceHost(this);
            // A host number of -1 means the host could not be resolved, so no rescan is attempted.
            if (host == -1) {
                return false;
            }
            // Writes "0 0 0" into the host's sysfs scan file to ask the kernel to rescan that SCSI
            // host. Any exception makes the method return false.
            String command = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            ShellHelper.RunShellCommandStdOut(command);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        // The error byte is ORed into the accumulated __LastError, while __LastRealError holds
        // only the current value.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }


    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        ATAResult res = super.WaitRDY(location, millis);
        if (res != ATAResult.ataOk) {
            // The second wait is tried only when the rescan command was actually issued.
            if (TryRescanHost()) {
                res = super.WaitRDY(location, millis);
            }
        }
        USBDevice device = USBDevice();
        if (res == ATAResult.ataOk) {
            // Even after a successful wait, a missing Linux id (-1) falls through to the
            // disconnect path below.
            __LinuxDeviceId = X11SDVRecognizer.GetUsbDeviceId(this);
            if(__LinuxDeviceId!= -1) {
                PatchMaxSectors(256);
                __DeviceConnected = true;
                // Update data of detected device
                if(device != null) {
                    // Refreshes an existing device with the new id and disk letters, which can
                    // change after reattachment.
                    device.UpdateScsiData(__LinuxDeviceId, __DiskLetters);
                }
                return res;
            }
        }
        // Else close device
        __DeviceConnected = false;
        if (device !=null) {
            device.CloseDevice();
        }
        // Every failure is reported as ataRDYTimeout, whatever code the base wait returned, and
        // any existing device is closed first.
        return ATAResult.ataRDYTimeout;
    }

    public boolean DeviceAttachedWithHostRescan() {
        if (!IsDeviceAttached()) {
            // Rescans the host once, then checks attachment again; it returns false if the rescan
            // could not be issued.
            if (!TryRescanHost() || !IsDeviceAttached()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check the device is attached and update the attach flag.
     *
     * @return Device attach state
     */
    @Override
    public boolean IsDeviceAttached() {
        // A zero timeout makes the base wait a single immediate probe of the master location.
        boolean result = super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
        if (__DeviceConnected != result) {
            __DeviceConnected = result;
        }
        return result;
    }

    public boolean IsDeviceAttached(boolean doLightCheck) {
        if(doLightCheck) {
            // A light check only asks whether any disk letters exist and leaves __DeviceConnected
            // unchanged.
            return !X11SDVRecognizer.GetDiskLetters(this, doLightCheck).isEmpty();
        }
        else {
            return IsDeviceAttached();
        }

    }

    public boolean DeviceConnected() {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean value) {
        // SCSIResultNativelyAnalyzed calls this with false when an IOCTL error occurs, before
        // closing the device.
        __DeviceConnected = value;
    }

    @Override
    public void Reset() {
        // Passes the /dev/bus path built from the device's uevent file to the native USB reset;
        // the path is empty when no DEVICE line was found.
        Native.UsbReset( GetUsbPathForReset());
    }

    private String GetUsbPathForReset() {
        String result = "";
        String usbPathFile = X11SDVRecognizer.SelectUsbDevice(this) + "/uevent";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(usbPathFile)))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Keeps the text from "usb" onward on the first DEVICE line; for example,
                // "DEVICE=/proc/bus/usb/001/004" gives "/dev/bus/usb/001/004".
                if (line.startsWith("DEVICE")) {
                    result = "/dev/bus/" + line.substring(line.indexOf("usb"));
                    break;
                }
            }
        } catch (IOException e) {
            // Read failures are logged and an empty path is returned instead of throwing.
            AtolaLogger.Write(e);
        }
        return result;
    }

    @Override
    public void Reset(ATADeviceLocation location) {
        // USB ports have no master or slave distinction, so the location is ignored and the whole
        // device is reset.
        Reset();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize) {
        // This channel has no ATA register access. Commands go through SCSI devices instead, so
        // these ATA entry points always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException();
    }
}
