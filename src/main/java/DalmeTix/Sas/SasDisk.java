/*
 * A native SAS or SCSI disk that runs through the Linux sg and sd interfaces. ScsiInquiry fills
 * __DeviceInformation from INQUIRY, from READ CAPACITY or else sysfs, and from VPD data. The
 * model, serial, firmware, sector count and sector size getters read that record once it exists
 * and fall back to the base class or sysfs before then. UpdateDeviceInfo lets CreateDisk reuse a
 * record that an earlier, stopped disk built.
 */
package DalmeTix.Sas;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.SasDeviceRecognizer;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.ByteBuffer;

public class SasDisk extends SCSIDisk
{

    private SCSIDeviceInfo __DeviceInformation;
    /**
     * Null until sg_opcodes has been run once; the answer is then cached for the disk's lifetime.
     */
    private Boolean __16ByteCdbSupported;

    public SasDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, deviceLetters, linuxDeviceId);

        __DeviceInformation = null;
        __16ByteCdbSupported = null;
        __InquiryData = new byte[0];
        __DeviceLetters = deviceLetters;
        __OpenDeviceID = -1;
    }

    /**
     * Reads queue/logical_block_size from sysfs. A missing node, empty text, a non-numeric value
     * or any other failure gives 512.
     */
    private int GetLogicalSectorSizeIgnoringReadCapacity()
    {
        try
        {
            String path = String.format("%s/device/block/sd%s/queue/logical_block_size", GetDevicePathInSysFs(), __DeviceLetters);
            File fileWithSectorSize = new File(path);
            if (!fileWithSectorSize.exists())
            {
                return 512;
            }

            String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();
            if (sectorSizeAsString.equals(""))
            {
                return 512;
            }

            return Integer.parseInt(sectorSizeAsString);
        }
        catch (Throwable ex)
        {
            AtolaLogger.WriteError(ex);
            return 512;
        }
    }

    private String GetDevicePathInSysFs()
    {
        SasController controller = (SasController) __Channel.Controller();
        String devicePath = String.format("%s%d:0:%d:0", "/sys/class/scsi_device/", controller.SystemId(), __OSDeviceId);
        return devicePath;
    }

    private long GetSectorCount()
    {
        // Converts the 512-byte count from sysfs into logical sectors. For example, 7814037168 ×
        // 512 / 4096 = 976754646.
        return SasDeviceRecognizer.SectorCount512FromSysFs(this) * 512L / SectorSize();
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout)
    {
        // The only difference between the two read paths is the flag passed to ScsiReadVerify,
        // chosen by whether 16-byte commands were reported.
        if (LBA48Supported())
        {
            return ReadVerifyLBA48(LBA, sectorCount, timeout);
        }

        return ReadVerifyLBA28(LBA, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout)
    {
        return ScsiReadVerify(lba, sectorCount, false, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout)
    {
        return ScsiReadVerify(lba, sectorCount, true, timeout);
    }

    @Override
    public boolean LBA48Supported()
    {
        if (__16ByteCdbSupported == null)
        {
            String opcodes = ShellHelper.RunShellCommandStdOut("sg_opcodes /dev/sd" + __DeviceLetters);
            // The result is true only when sg_opcodes lists both Read(16) and Write(16).
            __16ByteCdbSupported = opcodes.contains("Read(16)") && opcodes.contains("Write(16)");
        }

        return __16ByteCdbSupported;
    }

    public SasChannel SasChannel()
    {
        return (SasChannel) __Channel;
    }

    @Override
    public Result ScsiInquiry()
    {
        Result result = super.ScsiInquiry();

        if (result.OK())
        {
            String blockDevicePath = GetDevicePathInSysFs() + "/device/block/sd" + __DeviceLetters;

            long sectorCount;
            int logicalSectorSize;
            Result readCapacityRes = SafeReadCapacity();
            // On success, Number holds the sector count and IntegerSubresult holds the logical
            // sector size.
            if (readCapacityRes.OK())
            {
                sectorCount = readCapacityRes.Number();
                logicalSectorSize = readCapacityRes.IntegerSubresult();
            }
            else
            {
                logicalSectorSize = GetLogicalSectorSizeIgnoringReadCapacity();
                sectorCount = SasDeviceRecognizer.SectorCount512FromSysFs(this) * 512L / logicalSectorSize;
                // A fallback count of zero or less fails the call, even though INQUIRY succeeded.
                if (sectorCount <= 0)
                {
                    return Result.Error;
                }
            }

            boolean isSSD = CheckIfSSD(__DeviceLetters);

            __DeviceInformation = new SCSIDeviceInfo(super.Model(), super.SerialNumber(), super.FirmwareRevision(),
                sectorCount,
                logicalSectorSize,
                GetPhysicalSectorSize(blockDevicePath),
                __InquiryData, LBA48Supported(), false, isSSD);
        }

        return result;
    }

    @Override
    public String Model()
    {
        if (__DeviceInformation == null)
        {
            return super.Model();
        }
        return __DeviceInformation.Model();
    }

    @Override
    public String SerialNumber()
    {
        if (__DeviceInformation == null)
        {
            return super.SerialNumber();
        }
        return __DeviceInformation.Serial();
    }

    @Override
    public String FirmwareRevision()
    {
        if (__DeviceInformation == null)
        {
            return super.FirmwareRevision();
        }
        return __DeviceInformation.FirmwareRevision();
    }

    @Override
    public long SectorCount()
    {
        if (__DeviceInformation == null)
        {
            return GetSectorCount();
        }
        return __DeviceInformation.SectorsCount();
    }

    public void UpdateDeviceInfo(SCSIDeviceInfo info)
    {

        // A null info throws NullPointerException before any field changes. The inquiry data is
        // copied in too, so base-class queries agree with the record.
        __DeviceInformation = Preconditions.checkNotNull(info);
        SetInquiryData(info.InquiryData());
    }

    public SCSIDeviceInfo DeviceInformation()
    {
        return __DeviceInformation;
    }

    public void UnregisterInOs()
    {
        String devicePath = GetDevicePathInSysFs();

        // Writing 1 to the sysfs delete node makes the kernel remove the SCSI device.
        String command = String.format("echo 1 > %s/device/delete", devicePath);
        ShellHelper.RunShellCommandStdOut(command);

        final int DEREGISTRATION_DELAY = 3000;
        // The 3-second pause gives the kernel time to tear the device down before the caller
        // continues.
        Helper.ThreadSleep(DEREGISTRATION_DELAY);
    }

    @Override
    public Result StartStopUnit(boolean startDevice, boolean unregisterDevice)
    {
        Result res = super.StartStopUnit(startDevice, unregisterDevice);

        // The device is unregistered only when stopping with the unregister flag; a start never
        // unregisters.
        if (!startDevice && unregisterDevice)
        {
            UnregisterInOs();
        }

        if (!startDevice)
        {
            // Any stop resets the open id to -1, the value the constructor sets.
            __OpenDeviceID = -1;
        }

        return res;
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        return super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
    }

    @Override
    public int SectorSize()
    {
        if (__DeviceInformation == null)
        {
            // Before device information exists, the size comes from sysfs, so GetSectorCount can
            // divide by it.
            return GetLogicalSectorSizeIgnoringReadCapacity();
        }
        return __DeviceInformation.SectorSize();
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        return super.DoWriteSectors(buffer, deviceId, LBA48Supported, LBA, LBCount);
    }

    public static boolean CheckIfSSD(String deviceLetters)
    {
        // VPD page 0xb1 is the Block Device Characteristics page. sg_vpd prints the non-rotating
        // text when the medium rotation rate marks a solid-state device.
        String res = ShellHelper.RunShellCommand("sg_vpd --page=0xb1 /dev/sd" + deviceLetters);
        return res.contains("Non-rotating medium");
    }
}
