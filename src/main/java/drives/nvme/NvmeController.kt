/*
 * Maps an NVMe controller's register block into a little-endian ByteBuffer and reads registers
 * from fixed byte offsets in it. It also locates the controller's block device through sysfs. The
 * buffer is set in init and replaced by RemapRegistersBuffer. Every register getter reads it while
 * holding __RegistersBufferLock, so a remap cannot swap or unmap the buffer in the middle of a
 * read. Disk detection goes through the single NvmeChannel created in init.
 */
package drives.nvme

import DalmeTix.ATADisk
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.ExtensionControllerBase
import Common.AtolaLogger
import common.RunBashCommandBlocking
import common.extensions.CheckBit
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.properties.Delegates

class NvmeController(val BusSlot: String, memoryAddress: Long) :
    ExtensionControllerBase("NVMe Controller", "NVMeController") {

    companion object {
        const val DEFAULT_OPERATION_TIMEOUT = 5000

        private const val SYSFS_PCI_BUS = "/sys/bus/pci"
        private const val SYSFS_PCI_BUS_DEVICES = "$SYSFS_PCI_BUS/devices"
        private const val SYSFS_NVME_CLASS = "/sys/class/nvme"

        private const val MEMORY_MAIN_REGISTERS_SIZE = 4096

        fun RemovePciDevice(busSlot: String): Boolean {
            // Writing 1 to the device's sysfs remove node detaches it from the PCI bus. The result
            // is only whether the shell command reported success.
            return RunBashCommandBlocking("timeout 5 echo 1 > $SYSFS_PCI_BUS_DEVICES/0000:$busSlot/remove").IsOk
        }

        fun RescanPci(): Boolean {
            return RunBashCommandBlocking("timeout 5 echo 1 > $SYSFS_PCI_BUS/rescan").IsOk
        }
    }

    protected var __MemoryAddress = memoryAddress
    private var buffer: ByteBuffer by Delegates.notNull()

    // Guards access to the mapped registers buffer
    protected val __RegistersBufferLock = Object()
    protected val registersBuffer: ByteBuffer
        get() {
            synchronized(__RegistersBufferLock) {
                return buffer
            }
        }

    val phyLink: Boolean
        get() {
            // TODO: implement more certain method
            val status = controllerStatus
            // A status read of all ones (-1) or zero counts as no link. Any other value counts as
            // a link, even when the ready bit is clear.
            if (status == -1 || status == 0) return false
            return true
        }

    // Controller Configuration register
    val controllerConfiguration: Int
        get() = synchronized(__RegistersBufferLock) { buffer.getInt(20) }

    // Admin Queue Attributes register
    val adminQueueAttributes: Int
        get() = synchronized(__RegistersBufferLock) { buffer.getInt(36) }

    // Admin Submission Queue base address register
    val adminSubmissionQueueAddress: Long
        get() = synchronized(__RegistersBufferLock) { buffer.getLong(40) }

    // Admin Completion Queue base address register
    val adminCompletionQueueAddress: Long
        get() = synchronized(__RegistersBufferLock) { buffer.getLong(48) }

    // Controller Ready
    val IsCstsReady: Boolean
        get() = controllerStatus.CheckBit(0)

    // Controller fatal status
    val IsCstsFatalStatus: Boolean
        get() = controllerStatus.CheckBit(1)

    val memoryPageSizeMinimum: Int
        get() {
            // Byte 6 is the low byte of the upper half of the 64-bit capabilities register at
            // offset 0.
            val temp = synchronized(__RegistersBufferLock) { buffer.get(6).toInt() }
            // The low nibble is an exponent above 2^12. For example, nibble 0 gives 4096 and
            // nibble 2 gives 16384.
            val power = (temp and 0b00001111) + 12
            return 2.0.pow(power.toDouble()).toInt()
        }

    // Controller Status register
    val controllerStatus: Int
        get() = synchronized(__RegistersBufferLock) { buffer.getInt(28) }

    init {
        // Channel() casts element 0 of this list, so the NvmeChannel must stay first.
        __Channels = arrayListOf(NvmeChannel(this))

        var rawBuffer = Native.MapRegistersBuffer(memoryAddress)
        if (rawBuffer == null) {
            AtolaLogger.WriteError("NVMe registers buffer failed. Memory address: " + memoryAddress.toString(16))
        }
        // If mapping fails, a zero-filled 4096-byte heap buffer is used instead, so register
        // getters return 0 rather than throwing.
        buffer = rawBuffer?.order(ByteOrder.LITTLE_ENDIAN) ?: ByteBuffer.allocate(MEMORY_MAIN_REGISTERS_SIZE)
    }

    fun FindDevice(): NvmeSysfsDevice? {
        // The result is the first non-boot device in /sys/class/nvme listing order, or null if
        // there is none.
        return FindNvmeDevices().firstOrNull { !it.IsBootDevice }
    }

    fun IsExtensionAttached(): Boolean {
        return File("$SYSFS_PCI_BUS_DEVICES/0000:$BusSlot/nvme").exists()
    }

    private fun FindNvmeDevices(): List<NvmeSysfsDevice> {
        val sysClass = File(SYSFS_NVME_CLASS)
        if (!sysClass.exists())
            return listOf()
        val files = sysClass.listFiles() ?: return listOf()

        // Entries with no nvme-named child, or with no matching PCI device directory, are dropped.
        return files.mapNotNull { controllerFile ->
            // First entry of the controller directory whose name contains "nvme"
            val blockDeviceName = controllerFile.list()?.firstOrNull { it.contains("nvme") } ?: return@mapNotNull null

            // Find PCI bus slot path
            val pciDeviceFileName = File(SYSFS_PCI_BUS_DEVICES).list().firstOrNull {
                // The PCI device owning this controller is the one whose nvme subtree contains
                // both the controller and its block device.
                File("$SYSFS_PCI_BUS_DEVICES/$it/nvme/${controllerFile.name}/$blockDeviceName").exists()
            } ?: return@mapNotNull null

            NvmeSysfsDevice(blockDeviceName, controllerFile.name, pciDeviceFileName, IsBootDevice(blockDeviceName))
        }
    }

    private fun IsBootDevice(blockDeviceName: String): Boolean {
        // The device counts as a boot device when any /proc/mounts line contains both its name and
        // "/boot".
        return File("/proc/mounts").readLines().filter { it.contains(blockDeviceName) }.any { it.contains("/boot") }
    }

    fun Channel(): NvmeChannel {
        return Channels()[0] as NvmeChannel
    }

    override fun FindSourceDisk(): ATADisk? {
        val channel = Channel()
        // This identify call uses a 20000 ms timeout rather than DEFAULT_OPERATION_TIMEOUT.
        val status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000)
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected) return null
        return channel.nvmeDisk
    }

    fun RemapRegistersBuffer() {
        synchronized(__RegistersBufferLock) {
            // A stored address of -1 means there is no prior mapping to release.
            if (__MemoryAddress != -1L)
                Native.UnmapRegistersBuffer(buffer)
            // The address is looked up again for BusSlot, so a controller that was re-enumerated
            // is mapped at its current location.
            __MemoryAddress = NvmeRecognizer.GetControllerMemoryAddress(BusSlot)
            var rawBuffer = Native.MapRegistersBuffer(__MemoryAddress)
            if (rawBuffer == null) {
                AtolaLogger.WriteError("NVMe registers buffer failed. Memory address: " + __MemoryAddress.toString(16))
            }
            buffer = rawBuffer?.order(ByteOrder.LITTLE_ENDIAN) ?: ByteBuffer.allocate(MEMORY_MAIN_REGISTERS_SIZE)
        }
    }
}
