/*
 * Decodes a health log page into private fields in the constructor. The first five values use
 * relative reads that advance the position, and the rest use absolute reads, which ignore the
 * position and follow the buffer's byte order. The two groups line up only if the buffer starts at
 * position 0.
 */
package drives.nvme

import common.getByte
import common.getUShort
import common.uLong
import java.nio.ByteBuffer

class NvmeSmartTable(buffer: ByteBuffer)
{
    companion object {
        /**
         * This equals the offset of __Temperature when the buffer starts at 0 and
         * __CriticalWarning takes one byte.
         */
        const val TEMPERATURE_INDEX = 1
    }

    private val __CriticalWarning: Byte
    private val __Temperature: UShort
    private val __AvailableSpaceInPercentage: Byte
    private val __AvailableSpareThreshold: Byte
    private val __PercentageUsed: Byte
    private val __DataUnitsReadInThousands: ULong
    private val __DataUnitsWrittenInThousands: ULong
    private val __HostReadCommands: ULong
    private val __HostWriteCommands: ULong
    private val __ControllerBusyTime: ULong
    private val __PowerCycles: ULong
    private val __PowerOnHours: ULong
    private val __UnsafeShutdowns: ULong
    private val __MediaAndDataIntegrityErrors: ULong
    private val __NumberOfErrorInformationLogEntries: ULong
    private val __WarningCompositeTemperatureTime: Int
    private val __CriticalCompositeTemperatureTime: Int
    private val __TemperatureSensor1: Short
    private val __TemperatureSensor2: Short
    private val __TemperatureSensor3: Short
    private val __TemperatureSensor4: Short
    private val __TemperatureSensor5: Short
    private val __TemperatureSensor6: Short
    private val __TemperatureSensor7: Short
    private val __TemperatureSensor8: Short
    private val __ThermalManagementTemperature1TransitionCount: Int
    private val __ThermalManagementTemperature2TransitionCount: Int
    private val __TotalTimeForThermalManagementTemperature1: Int
    private val __TotalTimeForThermalManagementTemperature2: Int

    init
    {
        // Leading fields are read sequentially from the buffer's current position
        __CriticalWarning = buffer.getByte()
        __Temperature = buffer.getUShort()
        __AvailableSpaceInPercentage = buffer.getByte()
        __AvailableSpareThreshold = buffer.getByte()
        __PercentageUsed = buffer.getByte()
        // 20h
        __DataUnitsReadInThousands = buffer.uLong(32)
        // 30h
        __DataUnitsWrittenInThousands = buffer.uLong(48)
        // The 8-byte counters continue at a 16-byte stride: 64, 80, and so on up to 176 (0B0h).
        __HostReadCommands = buffer.uLong(64)
        __HostWriteCommands =  buffer.uLong(80)
        __ControllerBusyTime = buffer.uLong(96)
        __PowerCycles = buffer.uLong(112)
        __PowerOnHours = buffer.uLong(128)
        __UnsafeShutdowns = buffer.uLong(144)
        __MediaAndDataIntegrityErrors = buffer.uLong(160)
        __NumberOfErrorInformationLogEntries = buffer.uLong(176)
        // 0C0h
        __WarningCompositeTemperatureTime = buffer.getInt(192)
        // 0C4h
        __CriticalCompositeTemperatureTime = buffer.getInt(196)
        // 0C8h
        __TemperatureSensor1 = buffer.getShort(200)
        // Sensor n sits at 200 + 2*(n-1), so sensor 8 is at 214 and the run ends at 216.
        __TemperatureSensor2 = buffer.getShort(202)
        __TemperatureSensor3 = buffer.getShort(204)
        __TemperatureSensor4 = buffer.getShort(206)
        __TemperatureSensor5 = buffer.getShort(208)
        __TemperatureSensor6 = buffer.getShort(210)
        __TemperatureSensor7 = buffer.getShort(212)
        __TemperatureSensor8 = buffer.getShort(214)
        // 0D8h
        __ThermalManagementTemperature1TransitionCount = buffer.getInt(216)
        // The last 4-byte fields sit at 220, 224 and 228 and end at 232. A buffer whose limit is
        // below 232 makes getInt throw IndexOutOfBoundsException.
        __ThermalManagementTemperature2TransitionCount = buffer.getInt(220)
        __TotalTimeForThermalManagementTemperature1 = buffer.getInt(224)
        __TotalTimeForThermalManagementTemperature2 = buffer.getInt(228)
    }
}
