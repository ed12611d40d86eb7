package MeltaNix.Communication

import Common.ByteArrayList
import Common.Enums.DiskResult
import Common.Enums.FillType
import Communication.BinaryDataFormatter
import Communication.CommandPacket
import DalmeTix.Enums.ATADeviceLocation

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The quick (fixed layout) form of the erase-with-pattern command: the request the client sends
 * and the reply the unit sends back.
 */
class QuickCommandSerializerTest {
    private val formatter = BinaryDataFormatter()
    private val serializer = QuickCommandSerializer(formatter)

    private fun baseData(controller: Byte, channel: Byte): ByteArray =
        ByteArrayList(false).also { formatter.SerializeBaseData("SEWP", controller, channel, 0, false, it) }.ToArray()

    @Test
    fun requestIsReadFieldByFieldAfterTheBaseData() {
        val request = ByteArrayList(false)
        request.Add(baseData(1, 2))
        request.Add(ATADeviceLocation.dlSlave.ordinal.toByte())
        request.Add(formatter.Serialize(java.lang.Long.valueOf(2048L)))
        request.Add(formatter.Serialize(16))
        request.Add(formatter.Serialize(512))
        request.Add(FillType.Pattern.ordinal.toByte())
        request.Add(formatter.SerializeName("AA55"))

        val command = serializer.TransformBytesToEraseWithPatternCommand(request.ToArray())

        assertEquals("SEWP", command.CommandName())
        assertEquals(1.toByte(), command.ControllerIndex())
        assertEquals(2.toByte(), command.ChannelIndex())
        assertEquals(listOf(ATADeviceLocation.dlSlave, 2048L, 16, 512, FillType.Pattern, "AA55"), command.Parameters().toList())
    }

    @Test
    fun replyIsTheBaseDataThenTheResultByteAndTheByteCount() {
        val request = CommandPacket("SEWP", 1, 2, 0, false, arrayOf())
        val reply = CommandPacket(request, arrayOf<Any>(DiskResult.Timeout, 8192))

        val bytes = serializer.TransformEraseWithPatternCommandToBytes(reply).ToArray()

        val base = baseData(1, 2)
        assertArrayEquals(base, bytes.copyOf(base.size))
        assertArrayEquals(byteArrayOf(DiskResult.Timeout.ordinal.toByte(), 0x00, 0x20, 0x00, 0x00), bytes.copyOfRange(base.size, bytes.size))
    }
}
