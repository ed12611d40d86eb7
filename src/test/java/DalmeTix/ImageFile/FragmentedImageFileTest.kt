package DalmeTix.ImageFile

import DalmeTix.ATADisk

import FileSystems.FileAtaDisk.FileAtaDisk
import FileSystems.NoHardwareChannel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer

/**
 * A file given by its runs on a disk, read as a disk of its own.
 */
class FragmentedImageFileTest {
    @Test
    fun sectorsOfTheFileComeFromTheirRunsOnTheDisk() {
        FileAtaDisk(NoHardwareChannel(), 1L shl 20).use { disk ->
            // Every byte of disk sector n holds n.
            val sectors = ByteBuffer.allocateDirect(64 * 512)
            for (sector in 0 until 64) repeat(512) { sectors.put(sector.toByte()) }
            assertEquals(0, disk.DoWriteSectors(sectors.flip(), 0, false, 0, 64))

            val file = FragmentedImageFile(disk, ExtentList(arrayOf(Extent(0, 40, 2), Extent(2, 10, 3))))
            assertEquals(5, file.SectorCount())
            val read = ByteBuffer.allocateDirect(3 * 512)
            assertEquals(0, file.DoReadSectors(read, 0, false, false, 1, 3, 0))
            assertEquals(listOf(41, 10, 11), (0 until 3).map { read.get(it * 512).toInt() })

            // Past the last run there is no sector to read.
            assertTrue(ATADisk.CheckDoReadResult(file.DoReadSectors(ByteBuffer.allocateDirect(512), 0, false, false, 5, 1, 0)))
        }
    }
}
