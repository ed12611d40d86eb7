/*
 * Wraps an existing ATADisk and forwards nearly all of its operations to that disk, while standing
 * in as the disk's read/write command factory during sector transfers. Each ReadSectors and
 * WriteSectors overload takes a private lock, saves the wrapped disk's current factory, and
 * installs this object as the factory. It then runs the same call on the wrapped disk and restores
 * the saved factory in a finally block. Identity, status, power, device configuration overlay and
 * max-address calls go straight to the wrapped disk.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.io.IOException;

/**
 * Represent disk with proxy read/write commands functionality on lowest level
 */
public abstract class ComplexAtaDisk extends ATADisk implements IComplexDisk {

    /**
     * Underlying ata raw disk
     */
    protected final ATADisk __UnderlyingDisk;

    /**
     * Lock to block anothe commands when changing command factory
     */
    private final Object __CommandFactoryChangeLock = new Object();

    /**
     * Identifier
     */
    private final String __InformationId;

    /**
     * Initializes instance of complex ata disk using its underlying disk
     *
     * @param underlyingDisk Underlying disk
     * @param informationId Identifier
     * @throws ATADeviceException Initialization error
     * @throws IOException I/O error
     */
    public ComplexAtaDisk(ATADisk underlyingDisk, String informationId)
            throws ATADeviceException, IOException {
        // The base state is built from the wrapped disk's channel, location, OS device id and
        // identify data, so the wrapper describes the same physical device. A null underlying disk
        // fails here with a NullPointerException before any field is set.
        super(underlyingDisk.Channel(), underlyingDisk.Location(),
                underlyingDisk.OSDeviceId(), underlyingDisk.IdentifyData(),
                false);

        // Figure out final information id
        __InformationId = String.format(
                "%s (%s)",
                informationId,
                underlyingDisk.GetInformationId());

        // Every delegating method below dereferences this field, so it is assigned once and never
        // replaced; all device state lives in the wrapped disk.
        __UnderlyingDisk = underlyingDisk;
    }

    /**
     * Returns the label built in the constructor: the given id followed by the wrapped disk's id
     * in parentheses. For example, "Proxy" over a disk whose id is "Disk0" gives "Proxy (Disk0)",
     * and wrapping that again nests another pair of parentheses.
     */
    @Override
    public final String GetInformationId() {
        return this.__InformationId;
    }

    @Override
    public ATADisk GetUnderlyingDisk() {
        return __UnderlyingDisk;
    }

    @Override
    public ATAResult MakeBadSCT(long lba, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadLong(long lba, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount)
            throws ATADeviceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Power switching acts on the wrapped disk directly and needs no factory swap.
     */
    @Override
    public void SetPower(boolean value) {
        __UnderlyingDisk.SetPower(value);
    }

    @Override
    public CopyBuffer ReadSectors(
            int allocationCount, long LBA, int LBCount,
            IOMode mode, int timeOut, boolean useReadLong)
            throws ATADeviceException {

        CopyBuffer buffer;

        // Apply this command factory while reading

        synchronized (__CommandFactoryChangeLock) {
            // Saving the current factory first lets the wrapped disk go back to whatever it used
            // before, even when that was another wrapper, rather than to a fixed default.
            IReadWriteCommandFactory factory =
                    __UnderlyingDisk.GetCommandFactory();
            try {
                // While this object is installed, the wrapped disk's read path builds its commands
                // through this wrapper instead of its usual factory.
                __UnderlyingDisk.SetCommandFactory(this);
                buffer = __UnderlyingDisk.ReadSectors(
                        allocationCount,
                        LBA, LBCount, mode, timeOut, useReadLong);
            } finally {
                // Restoring in finally keeps the wrapped disk from staying bound to this wrapper
                // when the read throws ATADeviceException or any runtime exception.
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }

        return buffer;
    }

    @Override
    public CopyBuffer ReadSectors(
            long LBA, int LBCount, IOMode mode, int timeOut)
            throws ATADeviceException {

        CopyBuffer buffer;

        // Apply this command factory while reading

        synchronized (__CommandFactoryChangeLock) {
            // Same save, swap and restore sequence as the overload above, for the shorter read
            // signature without allocation count or read-long flag.
            IReadWriteCommandFactory factory =
                    __UnderlyingDisk.GetCommandFactory();
            try {
                __UnderlyingDisk.SetCommandFactory(this);
                buffer = __UnderlyingDisk.ReadSectors(LBA, LBCount, mode, timeOut);
            } finally {
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }

        return buffer;
    }

    @Override
    public DiskResultWithData WriteSectors(
            CopyBuffer copyBuffer, long LBA, int LBCount,
            int timeout) throws ATADeviceException {

        DiskResultWithData data;

        // Apply this command factory while writing

        synchronized (__CommandFactoryChangeLock) {
            // The lock is a private per-instance object, so it only serializes transfers made
            // through this wrapper. Direct calls on the wrapped disk, or calls through a second
            // wrapper around it, can still change the factory at the same time.
            IReadWriteCommandFactory factory =
                    __UnderlyingDisk.GetCommandFactory();
            try {
                // The write result comes from the wrapped disk unchanged; only the command factory
                // differs during the call.
                __UnderlyingDisk.SetCommandFactory(this);
                data = __UnderlyingDisk.WriteSectors(copyBuffer, LBA, LBCount, timeout);
            } finally {
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }

        return data;
    }

    @Override
    public DiskResultWithData WriteSectors(
            byte[] byteData, long LBA, int LBCount)
            throws ATADeviceException {

        DiskResultWithData data;

        // Apply this command factory while writing

        synchronized (__CommandFactoryChangeLock) {
            // The byte-array write follows the same pattern, so a failed write still restores the
            // previous factory before the exception leaves the lock.
            IReadWriteCommandFactory factory =
                    __UnderlyingDisk.GetCommandFactory();
            try {
                __UnderlyingDisk.SetCommandFactory(this);
                data = __UnderlyingDisk.WriteSectors(byteData, LBA, LBCount);
            } finally {
                __UnderlyingDisk.SetCommandFactory(factory);
            }
        }

        return data;
    }

    /**
     * The device id returned here belongs to the wrapped disk and is the id that Close expects
     * back.
     */
    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        return __UnderlyingDisk.OpenDevice(readMode, writeMode);
    }

    @Override
    public void Close(int deviceId) {
        __UnderlyingDisk.Close(deviceId);
    }

    @Override
    public void Uninstall() {
        __UnderlyingDisk.Uninstall();
    }

    @Override
    public void AbortCurrentOperation() {
        __UnderlyingDisk.AbortCurrentOperation();
    }

    @Override
    public void FreeAllCopyBuffers() {
        __UnderlyingDisk.FreeAllCopyBuffers();
    }

    /**
     * Last read and write results are stored only on the wrapped disk. Results of transfers made
     * through this wrapper and directly on the wrapped disk land in the same place, so either path
     * overwrites the other.
     */
    @Override
    public DiskResultWithData LastWriteResult() {
        return __UnderlyingDisk.LastWriteResult();
    }

    @Override
    public DiskResultWithData LastReadResult() {
        return __UnderlyingDisk.LastReadResult();
    }

    @Override
    public void SetLastWriteResult(DiskResult result) {
        __UnderlyingDisk.SetLastWriteResult(result);
    }

    @Override
    public void SetLastReadResult(DiskResult result) {
        __UnderlyingDisk.SetLastReadResult(result);
    }

    /**
     * The unreadable-sector pattern setting is shared with the wrapped disk rather than kept per
     * wrapper.
     */
    @Override
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        __UnderlyingDisk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
    }

    @Override
    public boolean MustUnreadableSectorsBeWritten() {
        return __UnderlyingDisk.MustUnreadableSectorsBeWritten();
    }

    @Override
    public String ToModelString() {
        return __UnderlyingDisk.ToModelString();
    }

    @Override
    public String FirmwareRevision() {
        return __UnderlyingDisk.FirmwareRevision();
    }

    @Override
    public String Model() {
        return __UnderlyingDisk.Model();
    }

    @Override
    public String SerialNumber() {
        return __UnderlyingDisk.SerialNumber();
    }

    @Override
    public boolean GetPowerOnChannel() {
        return __UnderlyingDisk.GetPowerOnChannel();
    }

    @Override
    public void Stop() {
        __UnderlyingDisk.Stop();
    }

    @Override
    public void SetWritingMode(boolean value) {
        __UnderlyingDisk.SetWritingMode(value);
    }

    @Override
    public int DeviceHandle() {
        return __UnderlyingDisk.DeviceHandle();
    }

    @Override
    public boolean IsLocked() {
        return __UnderlyingDisk.IsLocked();
    }

    /**
     * Returning the wrapped disk's lock object means code that synchronizes on it contends with
     * direct users of the wrapped disk as well. This lock is separate from the factory-change lock
     * above.
     */
    @Override
    public Object ChannelCommandLock() {
        return __UnderlyingDisk.ChannelCommandLock();
    }

    @Override
    public short CommandSet83() {
        return __UnderlyingDisk.CommandSet83();
    }

    @Override
    public short UltraDMA() {
        return __UnderlyingDisk.UltraDMA();
    }

    @Override
    public short SectorsPerTrackCount() {
        return __UnderlyingDisk.SectorsPerTrackCount();
    }

    @Override
    public short HeadCount() {
        return __UnderlyingDisk.HeadCount();
    }

    @Override
    public short CylinderCount() {
        return __UnderlyingDisk.CylinderCount();
    }

    @Override
    public boolean SCTSupported() {
        return __UnderlyingDisk.SCTSupported();
    }

    @Override
    public boolean LBA48Supported() {
        return __UnderlyingDisk.LBA48Supported();
    }

    @Override
    public void CancelAbortCurrentOperation() {
        __UnderlyingDisk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsAborted() {
        return __UnderlyingDisk.IsAborted();
    }

    /**
     * The wait time is in milliseconds and is passed through unchanged; the readiness result comes
     * entirely from the wrapped disk.
     */
    @Override
    public ATAResult WaitRDY(int millis) {
        return __UnderlyingDisk.WaitRDY(millis);
    }

    @Override
    public ATAStatus ReadStatus() {
        return __UnderlyingDisk.ReadStatus();
    }

    @Override
    public ATAStatus ReadStatusImmediate() {
        return __UnderlyingDisk.ReadStatusImmediate();
    }

    /**
     * These getters read live values from the wrapped disk instead of the copies handed to the
     * base constructor. They therefore reflect later changes made through UpdateIdentifyData or on
     * the wrapped disk itself.
     */
    @Override
    public int OSDeviceId() {
        return __UnderlyingDisk.OSDeviceId();
    }

    @Override
    public byte[] IdentifyData() {
        return __UnderlyingDisk.IdentifyData();
    }

    @Override
    public ATAChannel Channel() {
        return __UnderlyingDisk.Channel();
    }

    @Override
    public ATADeviceLocation Location() {
        return __UnderlyingDisk.Location();
    }

    /**
     * Updating identify data is forwarded, so the wrapped disk holds the new data that later
     * getter calls on this wrapper will read.
     */
    @Override
    public void UpdateIdentifyData(byte[] identifyData) {
        __UnderlyingDisk.UpdateIdentifyData(identifyData);
    }

    @Override
    public boolean IsBusy() {
        return __UnderlyingDisk.IsBusy();
    }

    @Override
    public long SectorCount() {
        return __UnderlyingDisk.SectorCount();
    }

    /**
     * The device configuration overlay calls go straight to the wrapped disk without swapping the
     * command factory.
     */
    @Override
    public Result ReadDeviceConfigurationOverlay() {
        return __UnderlyingDisk.ReadDeviceConfigurationOverlay();
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
        return __UnderlyingDisk.SetDeviceConfigurationOverlay(dco);
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
        return __UnderlyingDisk.RestoreDeviceConfigurationOverlay();
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return __UnderlyingDisk.ReadNativeMaxAddressExt();
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        return __UnderlyingDisk.ReadNativeMaxAddress();
    }

    @Override
    public ATAResultWithData ReadAccessibleMaxAddress() {
        return __UnderlyingDisk.ReadAccessibleMaxAddress();
    }

    /**
     * Setting the max address changes the wrapped device itself, and is seen by every other user
     * of that disk.
     */
    @Override
    public ATAResultWithData SetMaxAddress(long lba) {
        return __UnderlyingDisk.SetMaxAddress(lba);
    }
}
