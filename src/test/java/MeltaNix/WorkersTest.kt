package MeltaNix

import Common.Buffers.CopyBufferManager
import DalmeTix.ATAChannel
import FileSystems.FileAtaDisk.FileAtaDisk
import FileSystems.NoHardwareChannel
import Hashing.CalculateHashContext
import Hashing.HashType
import MeltaNix.Workers.CalculateHashWorker
import MeltaNix.Workers.FindWorker

import com.google.common.collect.ImmutableList

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.EnumSet
import java.util.Random

/**
 * The unit's jobs on a 1 MiB disk backed by a file: search and hashing, each run on the test's
 * thread as the unit's worker pool would run it.
 */
class WorkersTest {
    companion object {
        private const val SECTORS = 2048L

        @JvmStatic
        @BeforeAll
        fun configureBuffers() {
            CopyBufferManager.Instance().Configure(4, 2 shl 20, ImmutableList.of())
        }

        /** A disk of SECTORS sectors filled with seeded random bytes, identified with that size. */
        fun disk(data: ByteArray = ByteArray((SECTORS * 512).toInt()).also { Random(7).nextBytes(it) },
                 channel: ATAChannel = NoHardwareChannel()): FileAtaDisk {
            val disk = FileAtaDisk(channel, SECTORS * 512)
            val identify = ByteArray(512)
            ByteBuffer.wrap(identify, 120, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(SECTORS.toInt())
            disk.UpdateIdentifyData(identify)
            assertEquals(0, disk.DoWriteSectors(ByteBuffer.allocateDirect(data.size).put(data).flip(), 0, false, 0, SECTORS.toInt()))
            return disk
        }
    }

    @Test
    fun findFindsAPatternSpanningTwoReadBuffers() {
        // FindWorker reads 128 KiB at a time; the pattern starts two bytes before that boundary.
        val at = 128 * 1024 - 2
        val data = ByteArray((SECTORS * 512).toInt())
        val pattern = byteArrayOf(0xDE.toByte(), 0xAD.toByte(), 0xBE.toByte(), 0xEF.toByte())
        pattern.copyInto(data, at)

        disk(data).use { disk ->
            val worker = FindWorker(disk, 0, true, pattern)
            worker.run()
            assertEquals(at.toLong(), worker.GetState()[2])
        }
    }

    @Test
    fun hashOfARangeIsTheStandardDigestOfItsBytes() {
        val data = ByteArray((SECTORS * 512).toInt()).also { Random(3).nextBytes(it) }
        disk(data).use { disk ->
            val context = CalculateHashContext(100, 1099, EnumSet.of(HashType.htSHA256), intArrayOf(0), "",
                1, 1500, 1000, false)
            val worker = CalculateHashWorker(disk, context)
            worker.run()

            val expected = MessageDigest.getInstance("SHA-256").digest(data.copyOfRange(100 * 512, 1100 * 512))
                .joinToString("") { "%02x".format(it) }
            assertEquals(listOf(expected), worker.ChecksumCollection().Checksums())
        }
    }
}
