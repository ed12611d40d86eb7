/*
 * Identifies either a physical port or a drive by model, serial and firmware, with equality,
 * hashing and printing resting only on one representation string. The root companion parses text
 * by trying the port table first and falling back to a device id. Port objects are found by
 * reflection over the sealed hierarchy and cached in a lazily built map keyed by their text. That
 * map drives port validation, lookup and the mapping from a controller channel to a port.
 */
package ralmeLor.common

import DalmeTix.AHCI.AHCIChannel
import DalmeTix.ATAChannel
import DalmeTix.ExtensionControllerBase
import DalmeTix.IDEBridge.IDEBridgeChannel
import DalmeTix.USB.USBChannel
import ralmeLor.GetString
import java.util.Locale
import kotlin.reflect.KClass

sealed class NameId(protected val __Representation: String) {
    companion object: NameIdCompanion<NameId>() {
        override fun IsValidId(id: String) = PortId.IsValidId(id) || DeviceId.IsValidId(id)
        /**
         * Port names take precedence, so any text that is a key of the port map becomes that port
         * object and everything else is parsed as a device.
         */
        override fun fromStringInternal(str: String): NameId =
            if (PortId.IsValidId(str)) PortId.fromString(str) else DeviceId.fromString(str)
        /**
         * Empty serial and firmware are stripped by FormatId, so this prints as "unknown".
         */
        val UNKNOWN_DEVICE_NAME_ID: NameId.DeviceId = DeviceId("unknown", "", "")
    }

    /**
     * Two ids are equal only when their texts match, so IDE and IDE25PATA differ despite identical
     * numbers.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is NameId)
            this.__Representation == other.__Representation
        else
            false
    }

    override fun hashCode(): Int = __Representation.hashCode()
    override fun toString() = __Representation

    sealed class PortId(val Type: PortType,
                        val PortNumber: Int,
                        val GPIOIndex: Int,
                        val IsPowerSupported: Boolean,
                        val IsSource: Boolean,
                        representation: String? = null) :
        NameId(representation ?: FormatId(Type, PortNumber)) {
        object SATA1 : PortId(PortType.SATA, 1, 0, true, true)
        object SATA2 : PortId(PortType.SATA, 2, 1, true, true)
        object SATA3 : PortId(PortType.SATA, 3, 2, true, true)
        /**
         * SATA4 to SATA6 are targets, which changes their UI title and numbering.
         */
        object SATA4 : PortId(PortType.SATA, 4, 3, true, false)
        object SATA5 : PortId(PortType.SATA, 5, 4, true, false)
        object SATA6 : PortId(PortType.SATA, 6, 5, true, false)
        object USB1 : PortId(PortType.USB, 1, 6, false, true)
        object USB2 : PortId(PortType.USB, 2, 7, false, false)
        object IDE : PortId(PortType.IDE, 1, 8, true, true)
        object EXT : PortId(PortType.EXT, 1, 9, false, true)

        /**
         * These variants share IDE's type, number and GPIO index but carry their own text, so they
         * are separate map entries.
         */
        object IDE25PATA : PortId(PortType.IDE, 1, 8, true, true, "ide25pata")
        object IDE35PATA : PortId(PortType.IDE, 1, 8, true, true, "ide35pata")
        object IDESATA : PortId(PortType.IDE, 1, 8, true, true, "idesata")

        /**
         * SATA5 gives "TARGET 2" (5 minus 3), SATA2 gives "SOURCE 2", and IDE or EXT give the
         * title alone.
         */
        fun ToStringUI(): String {
            val title = when {
                Type == PortType.SATA && IsSource -> "SOURCE"
                Type == PortType.SATA && !IsSource -> "TARGET"
                else -> Type.toString().toUpperCase(Locale.getDefault())
            }

            val portNumber = when {
                Type == PortType.SATA && !IsSource -> PortNumber - 3
                else -> PortNumber
            }

            /**
             * The three IDE variants return localized strings before the generic title formatting
             * applies.
             */
            if (this == PortId.IDE25PATA ||
                this == PortId.IDE35PATA ||
                this == PortId.IDESATA) {
                when {
                    this == PortId.IDE25PATA -> return GetString("25PATA")
                    this == PortId.IDE35PATA -> return GetString("35PATA")
                    this == PortId.IDESATA -> return GetString("ExtPATASATA")
                }
            }

            return if (Type == PortType.IDE || Type == PortType.EXT) title else "$title $portNumber"
        }

        companion object: NameIdCompanion<PortId>() {
            private const val PortIdPattern = "%s%d"
            /**
             * Built on first access, ordered by GPIO index; toMap keeps that order, so Ports
             * iterates in GPIO order.
             */
            private val __PhysicalPortsMap: Map<String, PortId> by lazy {
                PortId::class.sealedSubclassesRecursive()
                        .map { x: KClass<out PortId> -> x.objectInstance }
                        .filterNotNull()
                        .map { x: PortId -> Pair(x.toString(), x) }
                        .sortedBy { x: Pair<String, PortId> -> x.second.GPIOIndex }
                        .toMap()
            }

            /**
             * An object subclass has no sealed subclasses of its own, which ends the recursion.
             */
            private fun KClass<out PortId>.sealedSubclassesRecursive(): List<KClass<out PortId>> {
                return sealedSubclasses + sealedSubclasses.flatMap { it.sealedSubclassesRecursive() }
            }

            /**
             * Filtered anew on every read.
             */
            val PowerSupported: List<PortId>
                get() = __PhysicalPortsMap.values.filter { p -> p.IsPowerSupported }

            val Ports: Iterable<PortId>
                get() = __PhysicalPortsMap.values

            val portsWithoutEXTPata: Iterable<PortId>
                get() = Ports.filter { x -> x != IDE25PATA && x != IDE35PATA && x != IDESATA }

            /**
             * Exact, case-sensitive match against the port texts.
             */
            override fun IsValidId(id: String): Boolean = __PhysicalPortsMap.containsKey(id)
            override fun fromStringInternal(str: String): PortId =
                __PhysicalPortsMap[str] ?: throw IllegalArgumentException("No such port: ($str)")

            private fun FormatId(type: PortType, number: Int) =
                PortIdPattern.format(type.toString().toLowerCase(Locale.getDefault()), number)

            /**
             * AHCI, USB and IDE bridge channels are tested before the controller check; a failed
             * first() throws NoSuchElementException.
             */
            fun FromATAChannel(channel: ATAChannel) : PortId {
                return when {
                    channel is AHCIChannel -> Ports.first { x -> x.GPIOIndex == channel.GPIOIndex() }
                    // Channel Index is zero-based, so Index 0 maps to USB1.
                    channel is USBChannel -> Ports.filter { x -> x.Type == PortType.USB }
                        .first { x -> x.PortNumber == channel.Index() + 1 }
                    channel is IDEBridgeChannel -> PortId.IDE
                    channel.Controller() is ExtensionControllerBase -> PortId.EXT
                    else -> throw UnsupportedOperationException("Cannot creeate PortId for channel: $channel")
                }
            }
        }
    }

    class DeviceId(val Model: String, val Serial: String, val Firmware: String) :
        NameId(FormatId(Model, Serial, Firmware)) {
        companion object: NameIdCompanion<DeviceId>() {
            const val SEPARATOR = '_'
            const val DiskIdPattern = "%s${SEPARATOR}%s${SEPARATOR}%s"
            override fun IsValidId(id: String): Boolean {
                if (id != UNKNOWN_DEVICE_NAME_ID.toString()) {
                    val split = id.split(SEPARATOR)
                    if (split.size < 1)
                        return false
                }
                return true
            }

            override fun fromStringInternal(str: String): DeviceId {
                // "ABC" pads to ["ABC", "", ""]; "A_B_C_D" yields model A, serial B, firmware C
                // and drops D.
                val splitArray = str.split(SEPARATOR).toMutableList()
                if (splitArray.size < 3) {
                    for (i in 0 until 3 - splitArray.size) {
                        splitArray.add("")
                    }
                }
                val model = splitArray[0]
                val serial = splitArray[1]
                val firmware = splitArray[2]
                return DeviceId(model, serial, firmware)
            }

            /**
             * ("M", "", "") formats to "M__", then trailing separators are removed, giving "M".
             */
            private fun FormatId(model: String, serial: String, firmware: String) =
                DiskIdPattern.format(model, serial, firmware).trim().trimEnd(SEPARATOR)
        }
    }
}
