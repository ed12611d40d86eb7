/*
 * Serves 512-byte host sector requests from a Thunderbolt SCSI disk whose logical sector size is
 * read from sysfs. Identity comes from inquiry data parsed into SCSIDeviceInfo, and capacity from
 * the sysfs size file. DoReadWithResult converts host LBAs and counts to logical units and issues
 * READ(10) in chunks of up to 512 host sectors. When the logical sectors do not line up with the
 * request, it copies out only the wanted bytes, and it tracks the remaining timeout. After a
 * failed command, the device is closed or the channel reset, depending on whether the disk is
 * still attached after a rescan.
 */
package DalmeTix.Thunderbolt;

import DalmeTix.ATAChannel;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.Native;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIResultBase;
import DalmeTix.System.ThunderboltRecognizer;
import DalmeTix.USB.SCSIResultNativelyAnalyzed;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ThunderboltDevice extends SCSIDisk {

    /**
     * Serves both as the per-command chunk of host sectors and as the 512 fallback for the logical
     * sector size.
     */
    public static final int MAX_SECTORS_COUNT = 512;
    private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "/queue/logical_block_size";
    private SCSIDeviceInfo __DeviceInformation;
    /**
     * Read once in the constructor and used as the divisor in the host-to-logical conversions.
     */
    private final int __LogicalSectorSize;

    public ThunderboltDevice(final ATAChannel channel, final String deviceLetters) {
        super(channel, deviceLetters, 0);
        __LogicalSectorSize = GetSectorSizeFromSysFs();
    }

    public SCSIDeviceInfo DeviceInformation() {
        return __DeviceInformation;
    }

    /**
     * If the disk is not attached even after a host rescan, the device is closed. Otherwise the
     * channel is reset, except after a timeout or an abort.
     */
    private void OnFailedCommand(final Result result) {
        if (!Channel().DeviceAttachedWithHostRescan(__DeviceLetters)) {
            CloseDevice();
        } else if (!result.Timeout() && !result.Aborted()) {
           __Channel.Reset(__Location);
        }
    }

    @Override
    public ATAResultWithData SetMaxAddress(final long lba) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result ReadDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result SetDeviceConfigurationOverlay(final DeviceConfigurationIdentifySector dco) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result ScsiInquiry() {
        final Result res = super.ScsiInquiry();
        if (res.OK()) {
            return IdentifyDevice();
        }
        return res;
    }

    /**
     * Needs at least 36 inquiry bytes. Per the standard inquiry layout, vendor is bytes 8–15,
     * product 16–31 and revision 32–35, and the model joins the trimmed vendor and product with a
     * space. Identify data is set to an empty array, and the serial is fixed text.
     */
    private Result IdentifyDevice() {
        if (__InquiryData == null || __InquiryData.length < 36) {
            return Result.Error;
        }

        super.__IdentifyData = new byte[0];

        final byte[] vendor = Arrays.copyOfRange(__InquiryData, 8, 16);
        final byte[] product = Arrays.copyOfRange(__InquiryData, 16, 32);
        final String model = (new String(vendor)).trim() + " " + (new String(product)).trim();
        final byte[] revBytes = Arrays.copyOfRange(__InquiryData, 32, 36);
        final String revision = new String(revBytes).trim();

        final String blockDevicePath = ThunderboltRecognizer.GetDevicePath(super.__DeviceLetters);
        final int physicalSectorSize = GetPhysicalSectorSize(blockDevicePath);

        __DeviceInformation = new SCSIDeviceInfo(model, "no serial data", revision,
            GetSectorCountFromSysFs(), SectorSize(), physicalSectorSize,
            __InquiryData, LBA48Supported(), false, false);

        return Result.OK;
    }

    /**
     * Falls back to 512 when the sysfs path is null, the file is missing or empty, or reading or
     * parsing fails.
     */
    private int GetSectorSizeFromSysFs() {
        try {
            final String scsiDevPath = ThunderboltRecognizer.GetDevicePath(__DeviceLetters);
            if (scsiDevPath == null) {
                return ThunderboltDevice.MAX_SECTORS_COUNT;
            }

            final File fileWithSectorSize = new File(scsiDevPath + PATH_TO_LOGICAL_SECTOR_SIZE);
            if (!fileWithSectorSize.exists()) {
                return ThunderboltDevice.MAX_SECTORS_COUNT;
            }

            final String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();

            if (sectorSizeAsString.equals("")) {
                return ThunderboltDevice.MAX_SECTORS_COUNT;
            }
            return Integer.parseInt(sectorSizeAsString);
        } catch (IOException | NumberFormatException ex) {
            //TODO: error
            AtolaLogger.WriteError(ex);
            return ThunderboltDevice.MAX_SECTORS_COUNT;
        }
    }

    /**
     * The sysfs size counts 512-byte units, so it is rescaled to SectorSize(): 7814037168 × 512 /
     * 4096 = 976754646. Any failure logs the error and returns 0.
     */
    private long GetSectorCountFromSysFs() {
        try {
            String sectorCount512AsString = "";
            final String blockDevicePath = ThunderboltRecognizer.GetDevicePath(super.__DeviceLetters);
            final File fileWithSize = new File(blockDevicePath + "/size");

            sectorCount512AsString = Helper.ReadTextFile(fileWithSize).trim();

            return ((Long.parseLong(sectorCount512AsString)) * 512) / SectorSize();
        } catch (Exception ex) {
            //TODO: error
            AtolaLogger.WriteError(ex);
        }
        return 0;
    }

    // recalculate sectors size
    private long ToLogicalLBA(final long lba) {
        // Floors to the logical sector containing the host LBA; with 4096-byte sectors, host LBA
        // 10 gives 10 × 512 / 4096 = 1.
        return (lba * 512)/__LogicalSectorSize; //host sector size = 512b
    }

    // recalculate sectors size
    private int ToLogicalSectorsCount(final int sectorsCount) {
        // Rounds up so the logical range covers every host sector; with 4096-byte sectors, 20 host
        // sectors give ceil(10240 / 4096) = 3.
        return (int) Math.ceil((sectorsCount * 512.0) / __LogicalSectorSize); //host sector size = 512b
    }

    @Override
    public ThunderboltChannel Channel() {
        return (ThunderboltChannel) super.Channel();
    }

    @Override
    public int DoReadSectors(
            final ByteBuffer buffer,
            final int deviceId,
            final boolean LBA48Supported,
            final boolean useDMA,
            final long LBA,
            final int LBCount,
            final int timeout) {

        final Result result = DoReadWithResult(buffer, LBA, LBCount, timeout);
        // Maps the read result to an int code: OK gives 0x50, a timeout 0x10000, and any other
        // failure 0x51.
        return result.OK() ? 0x50 : (result.Timeout() ? 0x10000 : 0x51);
    }

    @Override
    protected SCSIResultBase RunNativeExecuteCmd(
            final int deviceId,
            final byte[] cdb,
            final DataDirection dataDirection,
            final ByteBuffer dataBuffer,
            final int dataBufferSize,
            final int offset,
            final int timeout)
    {
        final int dataTransferFlag = DataDirectionToFlag(dataDirection);

        final int result = Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);
        return new SCSIResultNativelyAnalyzed(result, this, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    /**
     * With 512-byte logical sectors, every chunk reads straight into the caller's buffer at the
     * current offset. With larger sectors, a chunk may go through a separate direct buffer.
     * Example with 4096-byte sectors, LBA 10 and count 20: logical LBA 1, 3 logical sectors, 12288
     * bytes transferred, start offset 1024, wanted min(11264, 10240) = 10240, so all 20 sectors
     * finish in one pass.
     */
    protected Result DoReadWithResult(final ByteBuffer buffer, final long LBA, final int LBCount, final int timeout) {

        int offset = 0;
        int sectorsCount = Math.min(LBCount, MAX_SECTORS_COUNT);
        int sectorsRead = 0;
        long totalTime = 0;

        while (sectorsRead < LBCount) {

            if (__Channel.IsAborted()) {
                __Channel.CancelAbortCurrentOperation();
                return new Result(DiskResult.Aborted);
            }
            final long curLba = LBA + sectorsRead;
            final long curLogicalLba = ToLogicalLBA(curLba);
            final int logicalSectorsCount = ToLogicalSectorsCount(sectorsCount);

            final byte[] cdb = SCSIDisk.CreateScsi10CommandBlock((byte) 0x28, curLogicalLba, logicalSectorsCount);
            final int transferSize = logicalSectorsCount * __LogicalSectorSize;
            // Host sectors between the start of the first logical sector and the requested LBA; in
            // the example, 10 − 8 = 2, so 1024 bytes are skipped.
            final long startLbaOffset = curLba - (curLogicalLba * __LogicalSectorSize) / 512;
            final int startByteOffset = ((int) startLbaOffset) * 512;
            final int wantedBytes = Math.min(transferSize - startByteOffset, (LBCount - sectorsRead) * 512);
            final boolean readInPlace = startByteOffset == 0 && wantedBytes == transferSize;
            final ByteBuffer readBuffer = readInPlace ? buffer : ByteBuffer.allocateDirect(transferSize);

            // The budget shrinks by the time already spent on earlier chunks, e.g. 5000 ms with
            // 4200 ms used leaves 800; zero or less ends the read as a timeout.
            final int timeoutForCommand = timeout - (int) TimeUnit.NANOSECONDS.toMillis(totalTime);

            // The emulator check runs on every pass and always uses the whole requested range, not
            // just the current chunk.
            Result result = DarthVader.GetDestructionStatus(this.Channel(), LBA, LBCount, true);
            if(result.IsNotOK()) return result;

            if(timeoutForCommand <= 0) {
                return new Result(DiskResult.Timeout);
            }

            // In-place reads land at the current offset; a separate buffer is always filled from
            // position 0.
            result = ExecuteCommand(cdb, DataDirection.ddIn, readBuffer, transferSize, readInPlace ? offset : 0, timeoutForCommand);

            if (!result.OK()) {
                OnFailedCommand(result);
                return result;
            }
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);

            // If the read logical sectors extend beyond the requested sectors,
            // copy only the requested sectors into the buffer at the current offset
            if (!readInPlace) {
                final byte[] bytes = new byte[wantedBytes];
                readBuffer.position(startByteOffset);
                readBuffer.get(bytes);
                buffer.position(offset);
                buffer.put(bytes);
            }
            // Counts only the requested host sectors: 8 transferred minus 1 skipped
            // leaves 7.
            sectorsRead += wantedBytes / 512;
            offset += wantedBytes;

            int sectorsLeft = LBCount - sectorsRead;
            // Chunks stay at 512 host sectors until fewer remain, then the last chunk shrinks to
            // exactly the remainder.
            if (sectorsLeft < MAX_SECTORS_COUNT) {
                sectorsCount = sectorsLeft;
            }
        }
        final Result res = new Result(DiskResult.Ok);
        // Elapsed time sums only the successful commands; failed or aborted passes return before
        // adding theirs.
        res.SetElapsedTimeInNs(totalTime);

        return res;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(final long lba, final short sectorCount, final int timeout) {
        return ReadVerifyInternal(lba, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(final long lba, final short sectorCount, final int timeout) {
        return ReadVerifyInternal(lba, sectorCount, timeout);
    }

    /**
     * Reads into the channel's copy buffer only to check readability. Abort maps to
     * ataUserAborted, timeout to ataRDYTimeout, error to ataERR, and anything else to ataOk.
     */
    private ATAResultWithData ReadVerifyInternal(final long LBA, final short sectorCount, final int timeout) {
        final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount, true);
        if(!badEmulatorResult.IsOK()) return badEmulatorResult;

        final Result res = DoReadWithResult(SCSIChannel().CopyBuffer().Buffer(), LBA, sectorCount, timeout);
        ATAResult ataRes = ATAResult.ataOk;

        if(res.Aborted()) {
           ataRes = ATAResult.ataUserAborted;
        }
        else if(res.Timeout()) {
            ataRes = ATAResult.ataRDYTimeout;
        }
        else if(res.Error()) {
            ataRes = ATAResult.ataERR;
        }

        return new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    @Override
    public boolean GetPowerOnChannel() {
        // Reports power as present exactly when the channel's attachment check succeeds.
        return Channel().IsDeviceAttached();
    }

    public void UpdateDeviceInformation(final SCSIDeviceInfo deviceInfo) {
        // A null deviceInfo throws, and the device's inquiry data is replaced with the stored
        // copy.
        __DeviceInformation = Preconditions.checkNotNull(deviceInfo);
        SetInquiryData(deviceInfo.InquiryData());
    }

    @Override
    public void CloseDevice() {
        super.CloseDevice();
    }

    @Override
    public long SectorCount() {
        // Before identification or UpdateDeviceInformation, capacity comes straight from sysfs and
        // can be 0 on failure.
        if (__DeviceInformation == null) {
            return GetSectorCountFromSysFs();
        }
        return __DeviceInformation.SectorsCount();
    }

}
