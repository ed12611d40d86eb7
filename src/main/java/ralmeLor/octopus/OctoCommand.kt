/*
 * Builds one-byte Octopus commands. They are either the fixed ClearState and AllPorts or the chain
 * Current, then Port, then Power, or Current then Fan. The chain ORs a current code in bits 5 and
 * 6 with a port or fan mask in the low five bits. Validate decides whether a reply byte echoes the
 * command.
 */
package ralmeLor.octopus

import common.CheckBit
import ralmeLor.PowerRail
import ralmeLor.common.NameId.PortId

class OctoCommand private constructor(val Bits: Byte) {
    /**
     * Bit 7 is ignored, so command 0b1001_1100 and reply 0b0001_1100 match.
     */
    fun Validate(reply: OctoCommand): Boolean =
        (Bits.toInt() and 0b0111_1111) == (reply.Bits.toInt() and 0b0111_1111)

    val isFanOvercurrentProtection: Boolean get() = Bits.CheckBit(7)

    companion object {
        val ClearState: OctoCommand = OctoCommand(0)

        val AllPorts: OctoCommand = OctoCommand(0b0001_1100)

        fun FromBits(bits: Byte): OctoCommand {
            return OctoCommand(bits)
        }

        fun Current(current: OctoCurrent): BuilderPort {
            // A gives 0, B 0x20, C 0x40 and SC 0x60.
            val b = when (current) {
                OctoCurrent.A -> 0b0000_0000
                OctoCurrent.B -> 0b0010_0000
                OctoCurrent.C -> 0b0100_0000
                OctoCurrent.SC -> 0b0110_0000
            }.toByte()
            return BuilderPort(b)
        }

        fun ShortCircuit(): BuilderPort = Current(OctoCurrent.SC)

    }

    class BuilderPort(private val bits: Byte) {
        fun Port(port: PortId): BuilderRail {
            return BuilderRail(bits, port)
        }

        fun Fan(): OctoCommand {
            // For example, Current(B).Fan() gives 0b0011_1011.
            return OctoCommand((bits.toInt() or 0b0001_1011).toByte())
        }
    }

    class BuilderRail(private val bits: Byte, private val port: PortId) {
        fun Power(rail: PowerRail): OctoCommand {
            return when (rail) {
                PowerRail.V5 -> OctoCommand((bits.toInt() or port.ToMask().toInt()).toByte())
                // V12 uses the port mask plus one: SATA1 0b0000_1101 becomes 0b0000_1110, and with
                // current C the command is 0b0100_1110.
                PowerRail.V12 -> OctoCommand((bits.toInt() or (port.ToMask() + 1).toByte().toInt()).toByte())
            }
        }
    }
}

/**
 * Every IDE port shares one mask, and any other port not listed throws.
 */
fun PortId.ToMask(): Byte = when (this) {
    PortId.SATA1 -> 0b0000_1101
    PortId.SATA2 -> 0b0001_0001
    PortId.SATA3 -> 0b0001_0101
    PortId.SATA4 -> 0b0000_1111
    PortId.SATA5 -> 0b0001_0011
    PortId.SATA6 -> 0b0001_0111
    is PortId.IDE -> 0b0001_1001
    else -> throw IllegalArgumentException("$this port is unsupported in Octopus")
}
