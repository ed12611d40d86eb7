package FileSystems

import Common.Buffers.CopyBufferManager

import FileSystems.BlockDevice.ATADiskBlockDevice
import FileSystems.ExFat.Format.GPTPartitionEntry
import FileSystems.FileAtaDisk.FileAtaDisk

import fileSystems.exFat.ExFatParams
import fileSystems.exFat.formatting.ExFatFormatting
import fileSystems.exFat.formatting.PartitionDataCleaning
import fileSystems.exFat.formatting.exFatStructures.ExtendedBootSectorList
import fileSystems.exFat.formatting.gpt.GPTWriting

import com.google.common.collect.ImmutableList

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random

/**
 * An exFAT target (GPT and exFAT) formatted on a disk backed by a file, with an image file
 * created on it, written, and read back after the volume is read again from the disk.
 */
class ExFatTargetTest {
    private fun formatted(use: (FileAtaDisk) -> Unit) {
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
            use(disk)
        }
    }

    @Test
    fun imageFileOnAFormattedTargetReadsBackWhatWasWritten() {
        formatted { disk ->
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

    /** A file in a folder and one of the same name in the root keep their own clusters. */
    @Test
    fun sameNamedFilesInTwoFoldersKeepTheirOwnData() {
        formatted { disk ->
            val root = ExFatImageFile.GetExFatOnDisk(disk).Root()
            val inFolder = root.addDirectory("d", null).getDirectory().addFile("x", 32L shl 20, true).getFile()
            val inRoot = root.addFile("x", 32L shl 20, true).getFile()
            inFolder.write(0, ByteBuffer.allocateDirect(512).put(ByteArray(512) { 0x11 }).flip(), 512)
            inRoot.write(0, ByteBuffer.allocateDirect(512).put(ByteArray(512) { 0x22 }).flip(), 512)
            val read = ByteBuffer.allocateDirect(512)
            inFolder.read(0, read, 512)
            assertArrayEquals(ByteArray(512) { 0x11 }, ByteArray(512).also { read.clear().get(it) })
        }
    }

    /** On 4096-byte sectors each extended boot sector ends in its signature, 55 AA in the last two bytes. */
    @Test
    fun extendedBootSectorsEndInTheirSignatureOnLargeSectors() {
        val sector = ExtendedBootSectorList().GetProcessedSectors(4096).first().order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0xAA550000.toInt(), sector.getInt(4092))
    }
}
