package FileSystems.Fuse

import FileSystems.FileAtaDisk.FileAtaDisk
import FileSystems.NoHardwareChannel

import net.fusejna.FuseException

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Random

/**
 * A disk backed by a file, mounted through FUSE as one file: what the disk holds reads back
 * through the mount, a write through the mount reaches the disk, and unmounting leaves no mount.
 */
class ATADiskFuseFSTest {
    @Test
    fun diskReadsAndWritesThroughTheMount(@TempDir dir: Path) {
        assumeTrue(Files.exists(Paths.get("/dev/fuse")), "no /dev/fuse")
        FileAtaDisk(NoHardwareChannel(), 4L shl 20).use { disk ->
            val data = ByteArray(4 shl 20).also { Random(7).nextBytes(it) }
            assertEquals(0, disk.DoWriteSectors(ByteBuffer.allocateDirect(data.size).put(data).flip(), 0, false, 0, data.size / 512))
            val fs = try {
                ATADiskFuseFS(disk, dir)
            } catch (ex: FuseException) {
                assumeTrue(false, "mounting is not permitted here: ${ex.cause}")
                return
            }
            // An unaligned write, which reaches the disk as partial sectors at both ends.
            val written = ByteArray(3000).also { Random(8).nextBytes(it) }
            try {
                assertEquals(listOf(fs.FilePathAbsolute), Files.list(dir).use { it.toList() })
                assertEquals(4L shl 20, Files.size(fs.FilePathAbsolute))
                FileChannel.open(fs.FilePathAbsolute, StandardOpenOption.READ, StandardOpenOption.WRITE).use { file ->
                    val read = ByteBuffer.allocate(3000)
                    file.read(read, (1L shl 20) + 1000)
                    assertArrayEquals(data.copyOfRange((1 shl 20) + 1000, (1 shl 20) + 4000), read.array())
                    file.write(ByteBuffer.wrap(written), (3L shl 20) + 100)
                }
            } finally {
                fs.unmount()
            }
            assertFalse(Files.readAllLines(Paths.get("/proc/self/mounts")).any { it.split(' ')[1] == dir.toString() })

            val sectors = ByteBuffer.allocateDirect(8 * 512)
            assertEquals(0, disk.DoReadSectors(sectors, 0, false, false, 3L * 2048, 8, 0))
            assertArrayEquals(written, ByteArray(3000).also { sectors.position(100).get(it) })
        }
    }
}
