package DalmeTix.IDEBridge;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;

/**
 * The IDE port of the USB IDE bridge. Sector reads and writes go through the bridge's bulk-only
 * transport (RunBotCommand); everything else drives the task file, which the bridge maps into
 * its external memory at the legacy primary-channel addresses (0x1F0..0x1F7 and 0x3F6) and which
 * is read and written with the XMEM vendor request. The bridge device is opened by
 * ReinitializeMSCBOTDevice, when the IDE unit is attached, and released by Close.
 */
public class IDEBridgeChannel extends HDDChannel
{
    private static final int PRIMARY_BASE_PORT = 0x1F0;
    private static final int PRIMARY_ALT_PORT = 0x3F6;
    private static final int VENDOR_IN_REQUEST = 0xC0;
    private static final int VENDOR_OUT_REQUEST = 0x40;
    private static final int SECTOR_SIZE = 512;
    private static final int MAX_LBA28_SECTOR_COUNT = 256;

    private volatile MSCBOTDevice __BotDevice;
    private volatile boolean __IsSlave;

    public IDEBridgeChannel(IDEBridgeController controller)
    {
        super(controller, PRIMARY_BASE_PORT, PRIMARY_ALT_PORT, PortCommutation.IDE, (byte)0);
    }

    private int Address(IDERegister register)
    {
        return register == IDERegister.irAlt ? __AltPort : __BasePort + register.ordinal();
    }

    /**
     * Reads size bytes of the task file; a failed request reads as zeros, which the status checks
     * take for an absent device.
     */
    private byte[] ReadRegister(IDERegister register, int size)
    {
        byte[] bytes = new byte[size];
        try
        {
            if (!USB.Instance().ControlRead(VENDOR_IN_REQUEST, MSCBOTDevice.VRQ_XMEM, Address(register), 0, bytes, size))
                return new byte[size];
        }
        catch (RuntimeException ex)
        {
            AtolaLogger.WriteWarning(ex);
            return new byte[size];
        }
        return bytes;
    }

    private void WriteRegister(IDERegister register, byte[] bytes)
    {
        if (!USB.Instance().ControlWrite(VENDOR_OUT_REQUEST, MSCBOTDevice.VRQ_XMEM, Address(register), 0, bytes, bytes.length))
            AtolaLogger.WriteWarning("IDE bridge register write failed: " + register);
    }

    @Override
    public byte ReadB(IDERegister register)
    {
        return ReadRegister(register, 1)[0];
    }

    @Override
    public void WriteB(IDERegister register, byte value)
    {
        WriteRegister(register, new byte[] { value });
    }

    /**
     * Little-endian, as the data register delivers words.
     */
    @Override
    public short ReadW(IDERegister register, ATADeviceLocation location)
    {
        byte[] bytes = ReadRegister(register, 2);
        return (short)((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
    }

    @Override
    public void WriteW(IDERegister register, short data)
    {
        WriteRegister(register, new byte[] { (byte)(data & 0xFF), (byte)((data >> 8) & 0xFF) });
    }

    @Override
    public int GPIOIndex()
    {
        return IDEBridgeController.GPIO_INDEX;
    }

    /**
     * Remembers whether the disk answered on the slave position, which needs the channel set up
     * again after a power change.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        ATAIdentifyStatusWithData result = super.IdentifyDevice(location, timeout);

        if (result.Status() == ATAIdentifyStatus.idsDiskDetected)
            __IsSlave = location == ATADeviceLocation.dlSlave;

        return result;
    }

    public boolean IsSlave()
    {
        return __IsSlave;
    }

    /**
     * Resets the slave device and selects it again, as it needs after its power came back.
     */
    public void ReinitChannel()
    {
        Reset(ATADeviceLocation.dlSlave);
        InitChannel(ATADeviceLocation.dlSlave);
    }

    /**
     * Opens the bridge device anew, closing the one held before.
     */
    public void ReinitializeMSCBOTDevice()
    {
        synchronized (CommandLock())
        {
            Close();
            __BotDevice = new MSCBOTDevice();
        }
    }

    public void Close()
    {
        MSCBOTDevice device = __BotDevice;
        __BotDevice = null;

        if (device != null)
            device.Close();
    }

    @Override
    public boolean IsCommandRunning()
    {
        MSCBOTDevice device = __BotDevice;
        return device != null && device.IsBusy();
    }

    /**
     * Runs one SCSI command block on the bridge; bcError when the bridge is not open.
     */
    public BotCommandResultWithData RunBotCommand(boolean useOperationLed, byte[] CBW, byte flags, byte lun, int transferSize,
                                                  int writeTimeout, int readTimeout, Object segment, Object param)
    {
        MSCBOTDevice device = __BotDevice;

        if (device == null)
            return new BotCommandResultWithData(BotCommandResult.bcError, MSCBOTDevice.DEVICE_HANDLE_NULL_STATUS);

        return device.BotCommand(this, useOperationLed, CBW, flags, lun, transferSize, writeTimeout, readTimeout, segment, param);
    }

    /**
     * Reads sectors through the task file with READ SECTORS, or READ SECTORS EXT for an LBA48
     * disk, in portions of at most 256 sectors, into bytes. The time of the whole read is
     * reported in nanoseconds; the first failing portion's result is returned.
     */
    public ATAResultWithData ReadSectors(ATADisk disk, long LBA, int LBCount, byte[] bytes, int timeout)
    {
        if (disk == null)
            throw new IllegalArgumentException("disk");
        if (bytes == null || bytes.length < LBCount * SECTOR_SIZE)
            throw new IllegalArgumentException("bytes");

        boolean isLba48 = disk.LBA48Supported();
        byte device = (byte)(0xE0 | (disk.Location().ordinal() << 4));
        long start = System.nanoTime();
        int done = 0;

        while (done < LBCount)
        {
            int count = Math.min(MAX_LBA28_SECTOR_COUNT, LBCount - done);
            long lba = LBA + done;
            ATAResultWithData result;

            if (isLba48)
            {
                ATARegisters high = new ATARegisters();
                PutLBA48ToRegistersHi(high, lba);
                high.Set(IDERegister.ir2, (byte)(count >> 8));
                ATARegisters low = new ATARegisters();
                PutLBA48ToRegistersLo(low, lba);
                low.Set(IDERegister.ir2, (byte)count);
                low.Set(IDERegister.ir6, device);
                low.Set(IDERegister.ir7, (byte)0x24);
                result = ProcessATACommand48(low, high, null, DataDirection.ddIn, timeout, count * SECTOR_SIZE);
            }
            else
            {
                ATARegisters regs = new ATARegisters();
                PutLBA28ToRegisters(regs, lba);
                regs.Set(IDERegister.ir6, (byte)(regs.Get(IDERegister.ir6) | device));
                regs.Set(IDERegister.ir2, (byte)count);
                regs.Set(IDERegister.ir7, (byte)0x20);
                result = ProcessATACommand(regs, null, DataDirection.ddIn, timeout, count * SECTOR_SIZE);
            }

            if (result.Result() != ATAResult.ataOk)
                return result;

            System.arraycopy(result.Data(), 0, bytes, done * SECTOR_SIZE, count * SECTOR_SIZE);
            done += count;
        }

        return new ATAResultWithData(ATAResult.ataOk, System.nanoTime() - start, (long)LBCount * SECTOR_SIZE);
    }
}
