package MeltaNix

import Common.ATAResultWithData
import Common.ATAStatus
import Common.CopyBufferWithoutResultComparer
import Common.Enums.FillType
import DalmeTix.ATAChannel
import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.ATARegisters
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.DataDirection
import DalmeTix.Enums.IDERegister
import FileSystems.FileAtaDisk.FileAtaDisk

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer

/**
 * Erasing with a pattern and checking the erased block against the channel's fill buffer, as
 * DrivesMediator does for the client's erase-with-pattern and compare-with-pattern commands.
 */
class EraseAndCompareTest {
    /** Channel 0 of no controller; the fill buffer is chosen by the channel's unique index. */
    private class Channel : ATAChannel(null, 0) {
        override fun UniqueIndex() = 0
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
        WorkersTest.disk(channel = Channel()).use { disk ->
            val mediator = Mediator(disk)

            mediator.EraseWithPattern(ATADeviceLocation.dlMaster, 100, 16, 512, FillType.Pattern, "AA55")

            assertArrayEquals(ByteArray(512) { if (it % 2 == 0) 0xAA.toByte() else 0x55 }, sector(disk, 115))
            assertEquals(-1L, mediator.CompareBlockWithPattern(100, 16, 512, "AA55"))
        }
    }

    @Test
    fun compareReportsTheFirstSectorThatDiffers() {
        WorkersTest.configureBuffers()
        WorkersTest.disk(channel = Channel()).use { disk ->
            val mediator = Mediator(disk)
            mediator.EraseWithPattern(ATADeviceLocation.dlMaster, 100, 16, 512, FillType.Pattern, "AA55")

            for (lba in longArrayOf(109, 105)) {
                assertEquals(0, disk.DoWriteSectors(ByteBuffer.allocateDirect(512), 0, false, lba, 1))
            }

            assertEquals(105L, mediator.CompareBlockWithPattern(100, 16, 512, "AA55"))
        }
    }
}
