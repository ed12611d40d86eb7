/*
 * Adapts an NVMe drive on the PCI bus to the ATA-style HDDChannel interface. RescanPort looks the
 * drive up in sysfs, removing and rescanning the PCI device until it appears, the 5000 ms budget
 * runs out or the user aborts. The result goes into __SysfsDevice, which OpenDevice and
 * OpenController need before they can open native handles under __OpenDeviceLock. Identification
 * sends identify-controller and identify-namespace commands over the device handle. Byte and word
 * register accessors return zero or do nothing, and status is built from the attachment state. A
 * coroutine started at construction polls sanitize and format progress every second and sets the
 * disk's busy flag.
 */
package drives.nvme

import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.ATAUnknownDevice
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.Enums.IDERegister
import DalmeTix.Enums.PortCommutation
import DalmeTix.GPIO.GPIOMediator
import DalmeTix.HDDChannel

import Common.ATAStatus
import Common.Enums.ATAResult

import com.google.common.base.Stopwatch

import common.ElapsedMS
import common.Sleep
import common.ToLittleEndian
import common.toOneOrZero
import common.extensions.CheckBit

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class NvmeChannel(
    controller: NvmeController
) : HDDChannel(controller, PortCommutation.PCI, 0) {
    private val __NvmeController = __Controller as NvmeController
    /**
     * Null until RescanPort finds a device. While it is null, OpenDevice returns -1,
     * OpenController returns false and IsDeviceAttachedInternal is false.
     */
    private var __SysfsDevice: NvmeSysfsDevice? = null // data from sysfs relative to currently attached device
    private val __OpenDeviceLock = Any() // object used for synchronization when checking or setting the device and controller handles
    /**
     * A negative value means closed, and both handles are reset to -1 after closing.
     */
    private var __DeviceHandle = -1
    private var __ControllerHandle = -1

    private val __IsDeviceClosed: Boolean get() = __DeviceHandle < 0
    /**
     * Null while slot 0 holds ATAUnknownDevice or any other type that is not an NvmeDisk.
     */
    val nvmeDisk: NvmeDisk? get() = __Devices[0] as? NvmeDisk

    init {
        __Devices = arrayOf<DalmeTix.ATADevice>(ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0))
        // Must run after __Devices is assigned above, because the checker thread reads
        // __Devices[0] at once.
        SanitizeCheckerStart()
    }

    override fun GPIOIndex() = __NvmeController.GpioIndexByChannel(this)

    /**
     * Returns at once if FindDevice already sees the device. Otherwise it removes the device at
     * BusSlot, rescans and retries until the device is found. An abort returns null even if the
     * same iteration found the device.
     */
    private fun RescanPort(): NvmeSysfsDevice? {
        var result = __NvmeController.FindDevice()
        if (result != null)
            return result

        // Started before the removal, so the two 100 ms sleeps count against
        // MAX_DEVICE_ATTACHED_TIME.
        val timer = Stopwatch.createStarted()

        // First, try remove device
        NvmeController.RemovePciDevice(__NvmeController.BusSlot)
        // Ok now rescan pci
        Thread.sleep(100)
        NvmeController.RescanPci()
        Thread.sleep(100)
        // Each pass costs at least 50 ms plus the rescan, so 5000 ms allows at most about 100
        // passes.
        while (result == null && timer.elapsed(TimeUnit.MILLISECONDS) < MAX_DEVICE_ATTACHED_TIME) {
            // If first try failed, try again
            // Rescan PCI to find lost device
            NvmeController.RescanPci()
            Thread.sleep(50)
            result = __NvmeController.FindDevice()

            if (__IsAborted) {
                CancelAbortCurrentOperation()
                return null
            }
        }

        return result
    }

    private fun Flush() {
        // Nothing is flushed when the GPIO mediator reports a write-protected source, the handle
        // is closed or slot 0 holds no NvmeDisk.
        if (GPIOMediator.Instance().IsWriteProtectedSource())
            return
        if (__IsDeviceClosed)
            return
        nvmeDisk?.let { Native.NvmeFlush(__DeviceHandle, it.namespaceId) }
    }

    /**
     * Opens the controller node lazily and reuses an existing handle. Returns false with no sysfs
     * data, a missing path or a negative native result.
     */
    private fun OpenController(): Boolean {
        val device = __SysfsDevice ?: return false
        synchronized(__OpenDeviceLock) {
            if (__ControllerHandle < 0) {
                val path = device.ControllerDevicePath
                if (File(path).exists())
                    __ControllerHandle = Native.OpenDevice(path, true, true)
            }
            return __ControllerHandle >= 0
        }
    }

    /**
     * -1 means no NvmeDisk is in slot 0.
     */
    fun VendorId(): Long = if (nvmeDisk == null) -1 else nvmeDisk!!.VendorId()

    private fun CloseController() {
        synchronized(__OpenDeviceLock) {
            if (__ControllerHandle >= 0) {
                Native.CloseDevice(__ControllerHandle)
                __ControllerHandle = -1
            }
        }
    }

    /**
     * Returns the open handle or a negative value, so callers test for less than zero.
     */
    fun OpenDevice(): Int {
        val device = __SysfsDevice ?: return -1
        synchronized(__OpenDeviceLock) {
            if (__DeviceHandle < 0) {
                val path = device.DevicePath
                if (File(path).exists())
                    __DeviceHandle = Native.OpenDevice(path, true, true)
            }
            return __DeviceHandle
        }
    }

    /**
     * The controller is closed first. Flush must run before the device handle is reset, because
     * Flush returns early once the handle is negative. The nested lock in CloseController is
     * allowed because JVM monitors are reentrant.
     */
    fun CloseDevice() {
        synchronized(__OpenDeviceLock) {
            CloseController()

            Flush() // if already closed or never was open 'Flush' function will not work where it will check handle value
            if (!__IsDeviceClosed) {
                Native.CloseDevice(__DeviceHandle)
                __DeviceHandle = -1
            }
        }
    }

    /**
     * location and timeout are not used. On error it closes the handles, removes the PCI device
     * and tries exactly once more, returning the second result whatever it is.
     */
    override fun IdentifyDevice(location: ATADeviceLocation?, timeout: Int): ATAIdentifyStatusWithData {
        //try to indentify
        //if failed - close all devices, remove device from bus
        //try again, when over - report what you got.
        var idNvme =  IndentifyDeviceInternal()
        if (idNvme == NvmeIdStatus.error) {
            CloseDevice()
            NvmeController.RemovePciDevice(__NvmeController.BusSlot)
            idNvme = IndentifyDeviceInternal()
        }
        return idNvme
    }

    /**
     * True when slot 0 is an NvmeDisk and either its sanitize log or its format progress shows
     * work in progress.
     */
    private fun IsFormatNVMOrSanitizeActive(): Boolean {
        if (__Devices[0] is NvmeDisk) {
            val sanitizeLog = (__Devices[0] as NvmeDisk).GetSanitizeLog()

            // The low three bits of sanitize log byte 2 must equal 010b. For example, 0x02 counts
            // as active, while 0x03 and 0x06 do not.
            val sanitizeActive = !sanitizeLog[2].CheckBit(0) && sanitizeLog[2].CheckBit(1) && !sanitizeLog[2].CheckBit(2)
            val formatNVMActive = (__Devices[0] as NvmeDisk).formatProgressIndicator != 0.toByte()

            return sanitizeActive || formatNVMActive
        }
        return false
    }

    private fun SanitizeCheckerStart() {
        // The coroutine runs forever on its own thread. After an exception the catch and finally
        // delays add up, so that pass waits 2 s instead of 1 s.
        GlobalScope.launch(newSingleThreadContext("SanitizeCheckerThread")) {
            // Tracks the previous pass so that busy(false) is sent only once, on the change from
            // active to idle.
            var isOperationActive = false
            while (true) {
                try {
                    if (IsFormatNVMOrSanitizeActive()) {
                        isOperationActive = true
                        (__Devices[0] as NvmeDisk).SetFormatNVMOrSanitizeBusy(true)
                    } else if (isOperationActive) {
                        isOperationActive = false
                        (__Devices[0] as NvmeDisk).SetFormatNVMOrSanitizeBusy(false)
                    }
                } catch (ignore: Exception) {
                    delay(1000)
                } finally {
                    delay(1000)
                }
            }
        }
    }

    /**
     * RescanPort output replaces __SysfsDevice even when it is null, and a null then makes
     * OpenDevice fail.
     */
    private fun IndentifyDeviceInternal(): NvmeIdStatus {
        __SysfsDevice = RescanPort() // try to find the NVMe device and retrieve its data from sysfs
        if (OpenDevice() < 0)
            return NvmeIdStatus.error

        // read identify controller
        val nvmeControllerBufferNative: ByteBuffer = ByteBuffer.allocateDirect(NVME_IDENTIFY_DATA_SIZE)
        // Each identify buffer is a direct 4096-byte buffer in little-endian order.
        val nvmeControllerBuffer = nvmeControllerBufferNative.ToLittleEndian()
        val status = Native.IdentifyCommand(__DeviceHandle, 0, NvmeIdentifyCns.CTRL.value, nvmeControllerBuffer)
        if (status < 0)
            return NvmeIdStatus.error
        val idControllerData = IdControllerData(nvmeControllerBuffer, __NvmeController.memoryPageSizeMinimum)
        // The namespace ID read from the open device handle is used for the namespace identify and
        // is stored in the drive.
        val namespaceId = Native.GetDeviceNamespaceId(__DeviceHandle)
        // read identify namespace
        val nvmeNamespaceBufferNative: ByteBuffer = ByteBuffer.allocateDirect(NVME_IDENTIFY_DATA_SIZE)
        val nvmeNamespaceBuffer = nvmeNamespaceBufferNative.ToLittleEndian()
        val statusNs = Native.IdentifyCommand(__DeviceHandle, namespaceId, NvmeIdentifyCns.NS.value, nvmeNamespaceBuffer)
        if (statusNs < 0)
            return NvmeIdStatus.error

        val idNamespaceData = IdNamespaceData(nvmeNamespaceBuffer)

        val drive =  NvmeDrive(
            idControllerData,
            idNamespaceData,
            namespaceId
        )
        return NvmeIdStatus(drive, ATAIdentifyStatus.idsDiskDetected)
    }

    /**
     * Passes MAX_DEVICE_ATTACHED_TIME as the timeout, although the overridden IdentifyDevice
     * ignores it.
     */
    fun IdentifyDevice(): ATAIdentifyStatusWithData {
        return IdentifyDevice(ATADeviceLocation.dlMaster, MAX_DEVICE_ATTACHED_TIME)
    }

    override fun ReadB(reg: IDERegister?): Byte {
        return 0
    }

    override fun IsDeviceAttached(): Boolean {
        // Can block in RescanPort for up to MAX_DEVICE_ATTACHED_TIME when the device is not
        // currently seen.
        return WaitDeviceAttached()
    }

    private fun IsDeviceAttachedInternal(): Boolean {
        return __NvmeController.IsExtensionAttached() && __SysfsDevice != null
    }

    /**
     * Polls every 50 ms, but each WaitDeviceAttached can itself wait up to 5000 ms, so the real
     * wait can exceed timeout. When the link is down, the register buffer is remapped before
     * returning ataOk.
     */
    override fun WaitRDY(location: ATADeviceLocation?, timeout: Int): ATAResult {
        val timer = Stopwatch.createStarted()
        while (true) {
            if (timer.ElapsedMS() >= timeout || __IsAborted)
                break

            val deviceAttached = WaitDeviceAttached()

            if (deviceAttached) {
                // If device attached, but phylink is not set, we should remap
                if (!__NvmeController.phyLink) {
                    // Remap...
                    __NvmeController.RemapRegistersBuffer()
                    Sleep(100)
                }

                timer.stop()
                return ATAResult.ataOk
            }

            Sleep(50)
        }

        // Guava's Stopwatch.stop throws if the watch is already stopped, hence the check.
        if (timer.isRunning)
            timer.stop()

        // An abort is reported in preference to a timeout.
        if (__IsAborted) {
            CancelAbortCurrentOperation()
            return ATAResult.ataUserAborted
        }
        return ATAResult.ataRDYTimeout
    }

    /**
     * Rescans only when not attached, and overwrites __SysfsDevice with the rescan result, which
     * may be null.
     */
    override fun WaitDeviceAttached(): Boolean {
        var deviceAttached = IsDeviceAttachedInternal()
        if (!deviceAttached) {
            __SysfsDevice = RescanPort()
            deviceAttached = IsDeviceAttachedInternal()
        }

        return deviceAttached
    }

    override fun IsCommandRunning(): Boolean {
        return if (nvmeDisk != null) nvmeDisk!!.IsBusy() else false
    }

    /**
     * location is ignored. Nothing happens if the controller handle cannot be opened.
     */
    override fun Reset(location: ATADeviceLocation?) {
        if (OpenController()) {
            Native.ResetController(__ControllerHandle)
        }
    }

    override fun WriteB(reg: IDERegister?, value: Byte) {

    }

    override fun WriteW(reg: IDERegister?, value: Short) {

    }

    override fun ReadStatusImmediate(location: ATADeviceLocation?): ATAStatus {
        return if (IsDeviceAttachedInternal()) {
            // (1 shl 4) or (1 shl 6) gives 0x50, which sets the ATA DSC and DRDY bits. A detached
            // device reads 0xFF.
            ATAStatus.Create(((1 shl 4) or (1 shl 6)).toByte(), 0)
        } else ATAStatus.Create(0xff.toByte(), 0)
    }

    override fun ReadW(reg: IDERegister?, location: ATADeviceLocation?): Short {
        return 0
    }

    fun GetRegisters(): ByteArray {
        // TODO: Not cool... It is better to get those registers more than once and pass through some interface (something like callback)
        // 0 - is link established
        // 1 - is CSTS ready
        // 2 - is fatal CSTS status
        // 3 - nvme power state
        // 4 - temperature

        //TODO: Do not create a new array every time? ??
        if (!__NvmeController.phyLink) {
            return byteArrayOf(0, 0, 0, 0, 0)
        }

        // All five bytes are zero when the link is down, no NvmeDisk is present or a read fails.
        val disk = nvmeDisk ?: return byteArrayOf(0, 0, 0, 0, 0)
        val temperature = disk.ReadSmartTemperature()
        val powerState = disk.GetActivePowerState()
        // A -1 from either read starts a full re-identify, which may itself rescan the port.
        // Values are truncated by toByte, so a temperature of 300 would become 44.
        return if (temperature == -1L || powerState == -1L) {
            IdentifyDevice() // reidentify
            byteArrayOf(0, 0, 0, 0, 0)
        } else byteArrayOf(
            __NvmeController.phyLink.toOneOrZero().toByte(),
            __NvmeController.IsCstsReady.toOneOrZero().toByte(),
            __NvmeController.IsCstsFatalStatus.toOneOrZero().toByte(),
            powerState.toByte(),
            temperature.toByte()
        )
    }

    companion object {
        /**
         * Milliseconds. This is the rescan budget in RescanPort and the default timeout passed by
         * IdentifyDevice().
         */
        private const val MAX_DEVICE_ATTACHED_TIME = 5000
    }
}
