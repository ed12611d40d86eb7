package FileSystems

import Common.Buffers.CopyBufferManager

import FileSystems.BlockDevice.ATADiskBlockDevice
import FileSystems.ExFat.Format.GPTPartitionEntry
import FileSystems.FileAtaDisk.FileAtaDisk

import fileSystems.exFat.ExFatParams
import fileSystems.exFat.formatting.ExFatFormatting
import fileSystems.exFat.formatting.PartitionDataCleaning
import fileSystems.exFat.formatting.gpt.GPTWriting

import com.google.common.collect.ImmutableList

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer
import java.util.Random

/**
 * An exFAT target (GPT and exFAT) formatted on a disk backed by a file, with an image file
 * created on it, written, and read back after the volume is read again from the disk.
 */
class ExFatTargetTest {
    @Test
    fun imageFileOnAFormattedTargetReadsBackWhatWasWritten() {
        // The partition table is read through the disk's copy buffers.
        CopyBufferManager.Instance().Configure(4, 2 shl 20, ImmutableList.of())
        FileAtaDisk(NoHardwareChannel(), 512L shl 20).use { disk ->
            val device = ATADiskBlockDevice(disk)
            val partition = GPTPartitionEntry.ExFat(device.GetSectorCount() - 1)
            // The steps ExFatFormatter takes for a target without encryption; 65536 sectors per
            // cluster is the one cluster size ExFatImageFile accepts.
            listOf(PartitionDataCleaning(device), GPTWriting(device, listOf(partition)),
                ExFatFormatting(device, ExFatParams(partition.StartingLba(), partition.SectorCount(), 65536, "TARGET")))
                .forEach { it.Execute() }

            // One MiB written across the boundary of the file's first two 32 MiB clusters.
            val data = ByteArray(1 shl 20).also { Random(5).nextBytes(it) }
            val lba = ((32L shl 20) - (1 shl 19)) / 512
            val image = ExFatImageFile(disk, 512)
            assertTrue(image.OpenOrCreateEmpty("image.img"))
            image.CreateFromEmpty(40L shl 20)
            assertEquals(0, image.DoWriteSectors(ByteBuffer.allocateDirect(data.size).put(data).flip(), 0, false, lba, data.size / 512))
            image.close()

            val again = ExFatImageFile(disk, 512)
            assertFalse(again.OpenOrCreateEmpty("IMAGE.IMG"))
            assertEquals(40L shl 20, again.GetFileLength())
            val read = ByteBuffer.allocateDirect(data.size)
            assertEquals(0, again.DoReadSectors(read, 0, false, false, lba, data.size / 512, 0))
            assertArrayEquals(data, ByteArray(data.size).also { read.get(it) })
        }
    }
}
