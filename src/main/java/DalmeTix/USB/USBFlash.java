/*
 * Models a USB mass-storage device addressed through SCSI. At construction it probes whether the
 * device opens only read-only and records that mode. Later opens are limited to reading until
 * Close clears the mode. ScsiInquiry runs the base inquiry and then builds a SCSIDeviceInfo from
 * the inquiry bytes and the device's sysfs files. That info supplies the model, serial, revision
 * and sector count, and picks 16-byte or 10-byte read and write commands. UpdateDeviceInformation
 * can replace the info along with its inquiry data.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.X11SDVRecognizer;

import Common.AtolaLogger;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class USBFlash extends USBDevice
{
    private SCSIDeviceInfo __DeviceInformation = null;
    private boolean __IsReadOnlyMode = false;
    /**
     * Null means the lock check has not run yet; after the first call it holds the cached answer.
     */
    private Boolean __IsUsbDeviceLocked = null;

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        this(channel, deviceLetters, linuxDeviceId, BridgeType.Unknown);
    }

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId, BridgeType bridgeType)
    {
        super(channel, deviceLetters, linuxDeviceId, bridgeType);

        checkUSBInReadOnlyMode();
    }

    private void checkUSBInReadOnlyMode()
    {
        // Runs during construction while the flag is still false, so the first open really asks
        // for read and write. Read-only mode is set only when that open fails and a read-only open
        // succeeds.
        __IsReadOnlyMode = (OpenDevice(true, true) < 0) && (OpenDevice(true, false) > -1);
    }

    public boolean IsUsbDeviceLocked()
    {
        if(__IsUsbDeviceLocked == null)
        {
            __IsUsbDeviceLocked = IsUsbDeviceLockedInternal();
        }

        return __IsUsbDeviceLocked;
    }
    
    /**
     * Only two vendor IDs are checked, by looking for a virtual CD under the device's SCSI path.
     * Any other vendor, or any exception, yields false, and that false is cached.
     */
    private boolean IsUsbDeviceLockedInternal()
    {
        try
        {
            long idVendor = Channel().GetIdVendor();
            if((idVendor == 0x1058) || (idVendor == 0x781))
            {
                String scsiDevPath = X11SDVRecognizer.ScsiUSBDevicePath(Channel());
                return X11SDVRecognizer.DoesVirtualCdExist(scsiDevPath);
            }
        }
        catch(Throwable ex)
        {
            AtolaLogger.WriteError(ex);
        }

        return false;
    }

    private String GetModelFromInquiryData()
    {
        // Standard SCSI inquiry layout: bytes 8-15 are the vendor and 16-31 the product, decoded
        // with the default charset and trimmed.
        byte[] vendor = java.util.Arrays.copyOfRange(__InquiryData, 8, 16);              
        byte[] product = java.util.Arrays.copyOfRange(__InquiryData, 16, 32);
        return new String(vendor).trim() + " " + new String(product).trim();
    }
    
    private Result IdentifyDevice()
    {
        // 36 bytes is the minimum needed for the vendor, product and revision fields read below.
        if((__InquiryData == null) || (__InquiryData.length < 36))
        {
            return Result.Error;
        }

        __IdentifyData = new byte[0];

        String model;
        boolean isNvmeToUsbAdapter = false;

        if(__Channel instanceof USBChannel)
        {
            USBChannel usbChannel = (USBChannel)__Channel;
            isNvmeToUsbAdapter = usbChannel.IsNvmeAdapter();
            if(isNvmeToUsbAdapter)
            {
                model = "NVMe to USB Adapter";
            }
            else
            {  
                model = GetModelFromInquiryData();
            }
        }
        else
        {
            model = GetModelFromInquiryData();
        }
                     
        byte[] revBytes = java.util.Arrays.copyOfRange(__InquiryData, 32, 36);
        String revision = new String(revBytes).trim();
        
        String serial = null;
        // The serial comes from sysfs first; if missing or empty it falls back to __SerialNumber,
        // and identification fails when both are empty.
        File fileWithSerial = new File(X11SDVRecognizer.USBDevicePath(Channel()) + "/serial");
        if(fileWithSerial.exists())
        {
            try
            {
                serial = Helper.ReadTextFile(fileWithSerial).trim();
            }
            catch(IOException e)
            {
                AtolaLogger.WriteError(e);
            }
        }

        String sectorsCountAsString = "";
        String blockDevicePath = X11SDVRecognizer.ScsiUSBDevicePath(Channel()) + "/block/sd" + __DeviceLetters;
        try
        {
            File fileWithSize = new File(blockDevicePath + "/size");
            if(!fileWithSize.exists())
            {
                return Result.Error;
            }

            sectorsCountAsString = Helper.ReadTextFile(fileWithSize).trim();

            if((serial == null) || serial.isEmpty())
            {
                serial = (__SerialNumber == null) ? "" : __SerialNumber;

                if(serial.isEmpty())
                {
                    return Result.Error;
                }
            }
        }
        catch(IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }

        int physicalSectorSize = GetPhysicalSectorSize(blockDevicePath);        
        // sysfs size counts 512-byte units, so it is converted to bytes and divided by the logical
        // sector size; for example 7814037168 with 4096-byte sectors gives 976754646.
        long sectorCount = ((Long.parseLong(sectorsCountAsString) * 512L) / SectorSize());                      
        
        // Counts above 0xffffffff cannot be addressed by the 32-bit LBA of 10-byte commands, so
        // that case marks the device for 16-byte commands.
        __DeviceInformation = new SCSIDeviceInfo(model, serial, revision, sectorCount, SectorSize(), physicalSectorSize, __InquiryData, sectorCount > 0xffffffffL, isNvmeToUsbAdapter, false);
        
        return Result.OK;
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount)
    {
        // Falls back to the 10-byte command when no device information exists yet.
        if((__DeviceInformation != null) && __DeviceInformation.IsLba48Supported())
        {
            return SCSIDisk.CreateScsi16CommandBlock((byte)0x88, LBA, sectorsCount);
        }
        else
        {
            return SCSIDisk.CreateScsi10CommandBlock((byte)0x28, LBA, sectorsCount);
        }
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount)
    {
        if((__DeviceInformation != null) && __DeviceInformation.IsLba48Supported())
        {
            return SCSIDisk.CreateScsi16CommandBlock((byte)0x8a, LBA, sectorsCount);
        }
        else
        {
            return SCSIDisk.CreateScsi10CommandBlock((byte)0x2a, LBA, sectorsCount);
        }
    }

    @Override
    public String SerialNumber()
    {
        if(__DeviceInformation == null)
        {
            return "";
        }
        
        return __DeviceInformation.Serial();
    }

    @Override
    public String Model()
    {
        if(__DeviceInformation == null)
        {
            return "";
        }
        
        return __DeviceInformation.Model();
    }

    @Override
    public String FirmwareRevision()
    {
        if(__DeviceInformation == null)
        {
            return "";
        }
        
        return __DeviceInformation.FirmwareRevision();
    }

    @Override
    public void UpdateIdentifyData(byte[] identifyData)
    {        
    }

    @Override
    public long SectorCount()
    {
        if(__DeviceInformation == null)
        {
            return 0;
        }
        
        return __DeviceInformation.SectorsCount();
    }
    
    public SCSIDeviceInfo DeviceInformation()
    {
        return __DeviceInformation;
    }
    
    public boolean IsReadOnlyMode()
    {
        return __IsReadOnlyMode;
    }

    @Override
    public Result ScsiInquiry()
    {
        // Identification runs only after a successful base inquiry, and its result replaces the
        // inquiry's OK.
        Result res = super.ScsiInquiry();

        if(res.OK())
        {
            return IdentifyDevice();
        }

        return res;
    }
    
    public void UpdateDeviceInformation(SCSIDeviceInfo deviceInfo)
    {
        __DeviceInformation = Preconditions.checkNotNull(deviceInfo);

        SetInquiryData(deviceInfo.InquiryData());
    }

    @Override
    public String GetInformationId()
    {
        return "USB Flash " + Integer.toString(__OSDeviceId);
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        // In read-only mode the requested modes are ignored and the device is opened for reading
        // only.
        if(__IsReadOnlyMode)
        {
            super.OpenDevice(true, false);
        }
        else
        {
            super.OpenDevice(readMode, writeMode);
        }

        return __OpenDeviceID;
    }

    @Override
    public void Close(int deviceId)
    {
        super.Close(deviceId);

        // Clearing the mode lets the next OpenDevice honor the requested read and write modes.
        __IsReadOnlyMode = false;
    }
}
