package common

import Common.ShellHelper
import common.extensions.BitRangeInULong
import common.extensions.BitRangeInUByte
import common.extensions.getSubBuffer
import common.extensions.uInt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The byte-buffer reading that the image formats rest on and the shell runner of the system jobs.
 */
class BaseLayerTest {
    @Test
    fun bitRangesAreReadMostSignificantBitFirstAcrossBytes() {
        val buffer = ByteBuffer.wrap(byteArrayOf(0b1010_1100.toByte(), 0b0111_0001.toByte(), 0xFF.toByte()))
        assertEquals(0b11000.toUByte(), buffer.BitRangeInUByte(4, 5))
        assertEquals(0b10_1100_0111_0001_1111_1111uL, buffer.BitRangeInULong(2, 22))
        assertEquals(ByteOrder.BIG_ENDIAN, buffer.order())
    }

    @Test
    fun subBufferSharesDataAndMovesPastIt() {
        val buffer = ByteBuffer.wrap(ByteArray(16) { it.toByte() }).order(ByteOrder.LITTLE_ENDIAN)
        val sub = buffer.getSubBuffer(4, 8)
        assertEquals(0x07060504u, sub.uInt)
        assertEquals(12, buffer.position())
        assertEquals(16, buffer.limit())
        assertEquals("0405", ByteBuffer.wrap(byteArrayOf(4, 5)).DecodeHex())
    }

    @Test
    fun shellRunsReportStatusAndOutput() {
        val result = RunBashCommandBlocking("echo out; echo err >&2; exit 3")
        assertEquals(3, result.Status)
        assertEquals("out\nerr", result.Text)
        assertEquals(false, result.IsOk)
        assertThrows(IllegalStateException::class.java) { RunBashCommandBlockingWithCheck("exit 1") }
        assertEquals("ok", RunBashCommandBlockingWithCheck("echo ok").Text)
        // A command's long error output is read while its output is, so the run ends.
        assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            assertEquals("ok\n", ShellHelper.RunShellCommandFull("head -c 200000 /dev/zero | tr '\\0' x >&2; echo ok").StdOut())
        }
    }

    @Test
    fun linesDecodeWhenACharacterIsSplitAcrossChunksOfOneReusedBuffer() {
        // As the L01 ltree reader does: each chunk is a slice of one array, refilled for the next.
        val bytes = "a\uD83D\uDE00\nb".toByteArray(Charsets.UTF_16LE)
        val memory = ByteBuffer.allocate(bytes.size)
        val chunks = sequence {
            memory.clear()
            memory.put(bytes, 0, 3).flip()
            yield(memory.slice())
            memory.clear()
            memory.put(bytes, 3, bytes.size - 3).flip()
            yield(memory.slice())
        }
        assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            assertEquals(listOf("a\uD83D\uDE00", "b"), chunks.DecodeToSequenceLines(AtolaCharset.UTF16LE).toList())
        }
    }
}
