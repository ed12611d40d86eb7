package common

import common.extensions.BitRangeInULong
import common.extensions.BitRangeInUByte
import common.extensions.getSubBuffer
import common.extensions.uInt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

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
    }
}
