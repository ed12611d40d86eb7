package FileSystems.ExFat.Format;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.USB.USBDisk;

import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import FileSystems.BlockDevice.ATADiskBlockDevice;
import FileSystems.ExFat.VeraCrypt.VeracryptDisk;

import de.zalteno.fs.ReadOnlyException;

import fileSystems.exFat.ExFatParams;
import fileSystems.exFat.formatting.ExFatFormatting;
import fileSystems.exFat.formatting.ExFatFormattingStep;
import fileSystems.exFat.formatting.PartitionDataCleaning;
import fileSystems.exFat.formatting.gpt.GPTWriting;
import fileSystems.exFat.veracrypt.VeraCryptVolumeCreator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * exFAT formatter.
 */
public class ExFatFormatter {
    /**
     * Holds one formatter per disk so that Abort and Progress, called from other threads, can find
     * the running format. put replaces the formatter of an earlier Format on the same disk.
     */
    private static final ConcurrentHashMap<ATADisk, ExFatFormatter> __DiskMap = new ConcurrentHashMap<>();
    private final ExecutorService __Executor;
    private ATADiskBlockDeviceWithWriteNotification __Disk;
    private long __SectorCountToWrite;

    private ExFatFormatter(ExecutorService executor) {
        __Executor = executor;
    }

    /**
     * Formats {@param disk} into exFAT partition. Optionally, it will be encrypted by using VeraCrypt format.
     * @param disk Disk to format
     * @param label Label of formatted partition
     * @param encryptionPassword optional encryption password. If null - no VeraCrypt volume will be created.
     * @param sectorsPerCluster cluster size in sectors.
     * @return true if successfully created ExFat partition.
     */
    public static boolean Format(ATADisk disk, String label, String encryptionPassword, int sectorsPerCluster) {
        // Only 512-byte sectors are accepted. Any other size returns false before anything is
        // written.
        if (disk.SectorSize() != 512) {
            // we don't support disks which differ from the classic 512 sectors size for now.
            return false;
        }
        // The format runs on its own single-thread executor so that Abort can interrupt it with
        // shutdownNow. The caller still blocks in future.get until the format ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ExFatFormatter formatter = new ExFatFormatter(executor);
        __DiskMap.put(disk, formatter);
        Future<Boolean> future = executor.submit(() -> formatter.FormatInternal(disk, label, encryptionPassword, sectorsPerCluster));
        try {
            return future.get();
        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
            return false;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Aborts a format operation started by a previous call to Format() for a given {@param disk}
     * @param disk disk being formatted.
     */
    public static void Abort(ATADisk disk) {
        ExFatFormatter formatter = __DiskMap.get(disk);
        // A format that has ended has its executor shut down, and its disk stays formatted.
        if (formatter != null && !formatter.__Executor.isShutdown()) {
            // The executor is interrupted and awaited first and the GPT areas are zeroed afterwards,
            // so a stopped format leaves no table behind.
            formatter.Abort();
            try {
                formatter.__Executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                formatter.WipeOldGpt(disk);
            } catch (Throwable ex) {
                AtolaLogger.WriteError(ex);
            }
        }
    }

    /**
     * Get the progress of a format of {@param disk}
     * @param disk disk being formatted
     * @return percentage of progress
     */
    public static int Progress(ATADisk disk) {
        ExFatFormatter formatter = __DiskMap.get(disk);
        if (formatter != null) {
            if (formatter.__Disk == null) return 0;
            // Both values count sectors. For example, 5,000 written of 20,000 gives 25. Rounding
            // up or extra writes can exceed 100, so the result is clamped.
            int progress = (int) Math.round((100.0 * formatter.__Disk.TotalBytesWritten) / formatter.__SectorCountToWrite);
            return progress > 100 ? 100 : progress;
        }
        return 0;
    }

    private void Abort() {
        __Executor.shutdownNow();
    }

    /**
     * Rewrite GPT with zeros in order to erase any previously created GPTs.
     */
    private void WipeOldGpt(ATADisk disk) throws ATADeviceException, IOException {
        // The primary GPT takes 33 sectors: 1 header sector and 32 sectors of partition array (128
        // entries of 128 bytes). A 1-sector protective MBR precedes it.
        final int GPT_SIZE = 33;
        final int MBR_SIZE = 1;
        byte[] gptMbr = new byte[disk.SectorSize() * (MBR_SIZE + GPT_SIZE)]; //mbr gpt
        byte[] gpt = new byte[disk.SectorSize() * GPT_SIZE]; //gpt basic data and partition arrays
        // Zeroes LBA 0 through 33, which covers the MBR and the primary GPT.
        DiskResultWithData result = disk.WriteSectors(gptMbr, 0, GPT_SIZE + MBR_SIZE);
        // A write error only throws when BadHiddenSmartWareArea confirms it, so a USB disk that
        // attaches again does not fail the wipe.
        if (result.DiskResult() != DiskResult.Ok && BadHiddenSmartWareArea(disk)) {
            throw new IOException(String.format("Error wiping old GPT. (%d, %d) error: %s", 0, GPT_SIZE + MBR_SIZE, result.DiskResult().toString()));
        }
        // The backup GPT is the last 33 sectors. For example, with 1,000,000 sectors it spans LBA
        // 999,967 to 999,999.
        result = disk.WriteSectors(gpt, disk.SectorCount() - GPT_SIZE, GPT_SIZE);
        if (result.DiskResult() != DiskResult.Ok && BadHiddenSmartWareArea(disk)) {
            throw new IOException(String.format("Error wiping old GPT. (%d, %d) error: %s", disk.SectorCount() - GPT_SIZE, GPT_SIZE, result.DiskResult().toString()));
        }
    }

    // Check if Hidden SmartWare Area is the reason the write operations are failing.
    private boolean BadHiddenSmartWareArea(ATADisk disk) {
        if (disk instanceof USBDisk) {
            // a USB disk that is attached again is not treated as a failure
            return !disk.Channel().WaitDeviceAttached();
        }
        // A non-USB disk has no reattach check, so any write error counts as a failure.
        return true;
    }

    private static class ATADiskBlockDeviceWithWriteNotification extends ATADiskBlockDevice {
        public ATADiskBlockDeviceWithWriteNotification(ATADisk disk) {
            super(disk);
        }

        private long TotalBytesWritten = 0;
        @Override
        public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException {
            super.write(devOffset, byteBuffer);
            // Adds sectors, not bytes: limit divided by the sector size. This matches the unit of
            // __SectorCountToWrite that Progress divides by.
            TotalBytesWritten += (long) (byteBuffer.limit() / getSectorSize());
        }
    }

    private boolean FormatInternal(ATADisk disk, String label, String encryptionPassword, int sectorsPerCluster) {
        try {
            List<ExFatFormattingStep> steps = new ArrayList<>();
            // Encrypted path: the VeraCrypt volume is created on the raw disk first. exFAT is then
            // written at LBA 0 of the decrypted volume, with no GPT.
            if(encryptionPassword != null) {
                VeraCryptVolumeCreator.Companion.Create(disk, encryptionPassword);
                VeracryptDisk v = new VeracryptDisk(disk, encryptionPassword);
                __Disk = new ATADiskBlockDeviceWithWriteNotification(v);
                ExFatParams params = new ExFatParams(0, __Disk.GetSectorCount(), sectorsPerCluster, label);
                ExFatFormatting exFatFormatting = new ExFatFormatting(__Disk, params);
                steps.add(exFatFormatting);
            } else {
                __Disk = new ATADiskBlockDeviceWithWriteNotification(disk);
                // The argument is the last LBA of the device. The partition ends 33 sectors before
                // it to leave room for the backup GPT.
                GPTPartitionEntry exFat = GPTPartitionEntry.ExFat(__Disk.GetSectorCount() - 1);
                PartitionDataCleaning dataCleaning = new PartitionDataCleaning(__Disk);
                GPTWriting gptWriting = new GPTWriting(__Disk, Arrays.asList(exFat));
                ExFatParams params = new ExFatParams(exFat.StartingLba(), exFat.SectorCount(), sectorsPerCluster, label);
                ExFatFormatting exFatFormatting = new ExFatFormatting(__Disk, params);
                // Order matters: clean first, then write the GPT, then format the exFAT inside the
                // partition the GPT describes.
                steps.add(dataCleaning);
                steps.add(gptWriting);
                steps.add(exFatFormatting);
            }
            // All totals are summed before any step runs, so Progress has its full denominator
            // from the first write.
            for (ExFatFormattingStep step : steps) {
                __SectorCountToWrite += step.GetSectorCountToProccess();
            }
            for (ExFatFormattingStep step : steps) {
                step.Execute();
            }
            return true;
        }
        catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
            return false;
        }

    }

}
