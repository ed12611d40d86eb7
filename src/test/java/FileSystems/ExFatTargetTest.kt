package FileSystems

import Common.ATAResultWithData
import Common.ATAStatus
import Common.Buffers.CopyBufferManager

import DalmeTix.ATAChannel
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.ATARegisters
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.DataDirection
import DalmeTix.Enums.IDERegister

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
    /** FileAtaDisk belongs to a channel; register writes go nowhere and nothing else is asked of it. */
    private class NoHardwareChannel : ATAChannel(null, 0) {
        override fun GetStatusForMonitor(location: ATADeviceLocation): ATAStatus = throw UnsupportedOperationException()
        override fun IdentifyDevice(location: ATADeviceLocation, timeout: Int): ATAIdentifyStatusWithData = throw UnsupportedOperationException()
        override fun ProcessATACommand(args: ATARegisters, data: ByteArray, direction: DataDirection, timeout: Int, sectorOffset: Int): ATAResultWithData = throw UnsupportedOperationException()
        override fun ProcessATACommand48(inRegs: ATARegisters, outRegs: ATARegisters, data: ByteArray, direction: DataDirection, timeout: Int, sectorOffset: Int): ATAResultWithData = throw UnsupportedOperationException()
        override fun ReadB(index: IDERegister): Byte = throw UnsupportedOperationException()
        override fun ReadSectorDirect(): ATAResultWithData = throw UnsupportedOperationException()
        override fun ReadStatus(location: ATADeviceLocation): ATAStatus = throw UnsupportedOperationException()
        override fun ReadStatusImmediate(location: ATADeviceLocation): ATAStatus = throw UnsupportedOperationException()
        override fun ReadW(register: IDERegister, location: ATADeviceLocation): Short = throw UnsupportedOperationException()
        override fun Reset(location: ATADeviceLocation) = throw UnsupportedOperationException()
        override fun WriteB(index: IDERegister, value: Byte) {}
        override fun WriteSectorDirect(data: ByteArray): Int = throw UnsupportedOperationException()
        override fun WriteW(ir: IDERegister, data: Short) {}
        override fun IsDeviceAttached() = true
        override fun InitChannel(location: ATADeviceLocation) = throw UnsupportedOperationException()
        override fun IsCommandRunning() = false
    }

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
