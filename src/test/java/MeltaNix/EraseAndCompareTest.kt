package MeltaNix

import Common.CopyBufferWithoutResultComparer
import DalmeTix.Enums.ATADeviceLocation
import Common.Enums.FillType
import FileSystems.FileAtaDisk.FileAtaDisk
import FileSystems.NoHardwareChannel

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer

/**
 * Erasing with a pattern and checking the erased block against the channel's fill buffer, as
 * DrivesMediator does for the client's erase-with-pattern and compare-with-pattern commands.
 */
class EraseAndCompareTest {
    /** The mediator without controllers, working on the given disk for the calling thread. */
    private class Mediator(disk: FileAtaDisk) : DrivesMediatorStub() {
        init {
            __BlockComparerWithoutResult = CopyBufferWithoutResultComparer()
            __ThreadToCurrentDeviceMap[Thread.currentThread()] = disk
        }
    }

    private fun sector(disk: FileAtaDisk, lba: Long): ByteArray {
        val buffer = ByteBuffer.allocateDirect(512)
        assertEquals(0, disk.DoReadSectors(buffer, 0, false, false, lba, 1, 0))
        return ByteArray(512).also { buffer.get(it) }
    }

    @Test
    fun erasedSectorsHoldThePatternAndMatchIt() {
        WorkersTest.configureBuffers()
        WorkersTest.disk(channel = NoHardwareChannel()).use { disk ->
            val mediator = Mediator(disk)

            mediator.EraseWithPattern(ATADeviceLocation.dlMaster, 100, 16, 512, FillType.Pattern, "AA55")

            assertArrayEquals(ByteArray(512) { if (it % 2 == 0) 0xAA.toByte() else 0x55 }, sector(disk, 115))
            assertEquals(-1L, mediator.CompareBlockWithPattern(100, 16, 512, "AA55"))
        }
    }

    @Test
    fun compareReportsTheFirstSectorThatDiffers() {
        WorkersTest.configureBuffers()
        WorkersTest.disk(channel = NoHardwareChannel()).use { disk ->
            val mediator = Mediator(disk)
            mediator.EraseWithPattern(ATADeviceLocation.dlMaster, 100, 16, 512, FillType.Pattern, "AA55")

            for (lba in longArrayOf(109, 105)) {
                assertEquals(0, disk.DoWriteSectors(ByteBuffer.allocateDirect(512), 0, false, lba, 1))
            }

            assertEquals(105L, mediator.CompareBlockWithPattern(100, 16, 512, "AA55"))
        }
    }
}
