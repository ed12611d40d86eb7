/*
 * Adapts one NVMe namespace to the ATA disk interface the rest of the program drives. Sector reads
 * and writes are split into chunks no larger than the drive's maximum transfer size and sent as
 * native I/O commands. SMART, feature, format and sanitize requests go through native admin
 * commands, and identity and geometry come from the wrapped NvmeDrive. Every native call uses the
 * handle that OpenDevice stores in the inherited __OpenDeviceID, so a method that skips OpenDevice
 * depends on an earlier call having opened it. A busy flag is raised around each operation, and a
 * shared stopwatch times each native I/O.
 */
package drives.nvme

import DalmeTix.ATAChannel
import DalmeTix.ATADisk
import DalmeTix.Emulators.DarthVader
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.SCSI.DeviceConfigurationIdentifySector

import Common.ATAResultWithData
import Common.AtolaLogger
import Common.Buffers.CopyBuffer
import Common.Enums.ATAResult
import Common.Enums.DiskResult
import Common.Helper
import Common.Result

import com.google.common.base.Stopwatch

import common.PositiveKelvinToCelsius
import common.PositiveKelvinToCelsiusLong
import common.uShort

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

class NvmeDisk(private val __Drive: NvmeDrive, channel: ATAChannel) : ATADisk(channel, ATADeviceLocation.dlMaster, -1, byteArrayOf()) {
    private val __StopWatch: Stopwatch = Stopwatch.createUnstarted()
    /**
     * Reusable 2 MiB scratch target for ReadVerifyInternal; a request that needs more bytes gets a
     * freshly allocated direct buffer instead.
     */
    private val __Buffer: CopyBuffer = CopyBuffer(1024 * 1024 * 2)
    private var __IsBusy = false
    /**
     * Per-command sector cap: ExecuteCommandInternal refuses larger commands, and ProccedIOCommand
     * splits requests to fit it.
     */
    private val __MaxSectorCountPerIO = __Drive.maxTransferSize
    /**
     * Throws ClassCastException at construction if the channel passed in is not an NvmeChannel.
     */
    private val __NvmeChannel: NvmeChannel = channel as NvmeChannel
    /**
     * One fixed direct little-endian buffer per admin query, reused on every call so the native
     * side writes into the same memory each time.
     */
    private val __SanitizeLogBuffer: ByteBuffer = ByteBuffer.allocateDirect(512).order(ByteOrder.LITTLE_ENDIAN)
    private val __SmartTemperatureBuffer: ByteBuffer = ByteBuffer.allocateDirect(512).order(ByteOrder.LITTLE_ENDIAN)
    private val __GetFeaturesBuffer: ByteBuffer = ByteBuffer.allocateDirect(512).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Captured once at construction.
     */
    private val FormatProgressIndicator = __Drive.namespaceData.FormatProgressIndicator

    val namespaceId: Int
        get() = __Drive.namespaceId

    val controllerData: IdControllerData
        get() = __Drive.controllerData

    val formatProgressIndicator: Byte
        get() = FormatProgressIndicator

    override fun Model(): String {
        return this.__Drive.model
    }

    override fun FirmwareRevision(): String {
        return this.__Drive.firmware
    }

    override fun SerialNumber(): String {
        return this.__Drive.serial
    }

    override fun SectorCount(): Long {
        return this.__Drive.sectorCount
    }

    override fun SectorSize(): Int {
        return this.__Drive.sectorSize
    }

    /**
     * Both mode flags are ignored. The channel's handle is stored in __OpenDeviceID, and
     * ExecuteCommandInternal treats a negative handle as failure.
     */
    override fun OpenDevice(readMode: Boolean, writeMode: Boolean): Int {
        __OpenDeviceID = __NvmeChannel.OpenDevice()
        return __OpenDeviceID
    }

    /**
     * Closes the channel's device whatever id is given.
     */
    override fun Close(deviceId: Int) {
        __NvmeChannel.CloseDevice()
    }

    /**
     * Sends exactly one native I/O command. It rejects counts above the per-IO cap, opens the
     * device, then times the call and wraps the outcome with the buffer and a byte count of Count
     * times the sector size.
     */
    private fun ExecuteCommandInternal(command: NvmeIoCommand, buffer: ByteBuffer): Result {
        __IsBusy = true
        try {
            if (command.Count > __MaxSectorCountPerIO) {
                AtolaLogger.WriteError("Max sector count per IO: $__MaxSectorCountPerIO.  Attempted: ${command.Count}")
                return Result.Error
            }

            if (OpenDevice(readMode = true, writeMode = true) < 0) {
                return Result.Error
            }

            __StopWatch.reset().start()
            // Positioning and then slicing makes the native call see the caller's buffer starting
            // at this chunk's byte offset; the caller's buffer position stays at that offset.
            buffer.position(command.BufferOffset)

            val nativeRes = Native.ExecuteIoCommand(
                    deviceHandle = __OpenDeviceID,
                    data = buffer.slice(),
                    metadata = null,
                    command = command.Code,
                    lba = command.Lba,
                    sectorCount = command.Count.toShort(),
                    control = NvmeRWControlFlags.ForceUnitAccess.Flag,
                    datasetManagement = NvmeRWDSMFlags.SequentialRequest.Flag)

            __StopWatch.stop()
            // Any non-zero native status becomes DiskResult.Error.
            val isError = nativeRes != 0
            return Result(if (isError) DiskResult.Error else DiskResult.Ok, buffer, command.Count * __Drive.sectorSize)
                    .also { it.SetElapsedTime(__StopWatch.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS) }

        } finally {
            __IsBusy = false
        }
    }

    /**
     * Checks the whole range once with hostRead = true. The chunked transfer then checks each
     * chunk again with hostRead = false, and a failed check returns -1 without touching the
     * device.
     */
    override fun DoReadSectors(buffer: ByteBuffer, deviceId: Int, LBA48Supported: Boolean, useDMA: Boolean, LBA: Long, LBCount: Int, timeout: Int): Int {
        __IsBusy = true
        try {

            val darthVaderResult = DarthVader.GetDestructionStatus(this.Channel(), LBA, LBCount, hostRead = true)
            if (darthVaderResult.IsNotOK()) {
                return -1
            }

            return ProccedIOCommand(LBCount, LBA, NvmeIOCommandType.Read, buffer).ConvertToIntResult()
        } finally {
            __IsBusy = false
        }
    }

    /**
     * Maps the result to the integer codes the ATA read/write overrides return: 0 ok, -1 error, -2
     * timeout, -3 aborted, and -4 when no DiskResult is set.
     */
    private fun Result.ConvertToIntResult() = when (DiskResult()) {
        DiskResult.Ok -> 0
        DiskResult.Error -> -1
        DiskResult.Timeout -> -2
        DiskResult.Aborted -> -3
        null -> -4
    }

    /**
     * Writes skip the whole-range check that reads make; only the per-chunk check in
     * ProccedIOCommand applies.
     */
    override fun DoWriteSectors(buffer: ByteBuffer, deviceId: Int, LBA48Supported: Boolean, LBA: Long, LBCount: Int): Int {
        __IsBusy = true
        try {
            return ProccedIOCommand(LBCount, LBA, NvmeIOCommandType.Write, buffer).ConvertToIntResult()
        } finally {
            __IsBusy = false
        }
    }

    /**
     * Walks LBCount sectors in commands of at most __MaxSectorCountPerIO, advancing the LBA and
     * the buffer offset after each one. It stops at the first abort, at the first failure, or when
     * the summed device time passes the limit. With LBCount 0 the loop never runs, and the initial
     * Error is returned.
     */
    private fun ProccedIOCommand(LBCount: Int, LBA: Long, commandType: NvmeIOCommandType, buffer: ByteBuffer): Result {
        __IsBusy = true
        try {
            var result = Result(DiskResult.Error)
            var offset = 0
            // Limit in milliseconds; it is compared below against nanoseconds, so 5000 becomes
            // 5,000,000,000 ns of summed command time.
            val timeout = 5000
            var sectorsCount = if (LBCount < __MaxSectorCountPerIO) LBCount else __MaxSectorCountPerIO
            var sectorsProcessed = 0
            var operationTime = 0L
            while (sectorsProcessed < LBCount) {

                val command: NvmeIoCommand = NvmeIoCommand(commandType, LBA + sectorsProcessed, sectorsCount, timeout, offset)
                val transferSize = sectorsCount * this.SectorSize()
                
                // Each chunk is checked against the emulator status before it runs, and a non-OK
                // status is used as that chunk's result.
                val badEmulatorResult = DarthVader.GetDestructionStatus(this.Channel(), LBA + sectorsProcessed, sectorsCount, hostRead = false)
                result = if (badEmulatorResult.OK()) {
                    ExecuteCommandInternal(command, buffer)
                }else {
                    badEmulatorResult
                }                
                
                operationTime += result.ElapsedTime(TimeUnit.NANOSECONDS)

                // Abort is tested before the error check, so an abort is reported as Aborted even
                // if the chunk failed; the pending abort is cleared first.
                if (IsAborted()) {
                    CancelAbortCurrentOperation()
                    result = Result(DiskResult.Aborted)
                    break
                }

                if (!result.OK()) {
                    result = Result(DiskResult.Error)
                    break
                }

                if (operationTime > timeout * 1000L * 1000L) {
                    result = Result(DiskResult.Timeout)
                    break
                }

                // Example with LBCount 600, a cap of 256 and 512-byte sectors: chunks of 256, 256
                // and 88 sectors at buffer offsets 0, 131072 and 262144. After the last chunk
                // sectorsLeft is 0 and the loop ends.
                sectorsProcessed += sectorsCount
                offset += transferSize //to read/write into next portion of buffer
                val sectorsLeft = LBCount - sectorsProcessed
                if (sectorsLeft < __MaxSectorCountPerIO) {
                    sectorsCount = sectorsLeft
                }
            }

            // Replaces the last chunk's own time with the total, so callers see the whole
            // request's device time.
            result.SetElapsedTime(operationTime, TimeUnit.NANOSECONDS)
            return result
        } finally {
            __IsBusy = false
        }

    }

    /**
     * Reads into scratch memory only to learn whether the range can be read; the data is
     * discarded.
     */
    private fun ReadVerifyInternal(LBA: Long, sectorCount: Short, timeout: Int): ATAResultWithData {
        __IsBusy = true
        try {
           
            val badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel, LBA, sectorCount, hostRead = true)
            if (badEmulatorResult.IsOK() == false) {
                return badEmulatorResult
            }
            
            val neededBytes = sectorCount.toInt() * this.SectorSize()
            // Reuses the shared buffer unless the read needs more bytes than its limit.
            val buffer = if (neededBytes > __Buffer.Buffer().limit()) ByteBuffer.allocateDirect(neededBytes) else __Buffer.Buffer()
            val res = this.DoReadSectors(buffer, __OpenDeviceID, true, true, LBA, sectorCount.toInt(), timeout)
            val ataRes = if (res == 0) ATAResult.ataOk else ATAResult.ataERR
            // The elapsed time comes from the shared stopwatch, so it covers only the last native
            // command of the read.
            return ATAResultWithData(ataRes, __StopWatch.elapsed(TimeUnit.NANOSECONDS))
        } finally {
            __IsBusy = false
        }
    }

    override fun GetPowerOnChannel(): Boolean {
        return true
    }

    override fun ReadVerify(LBA: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        return ReadVerifyInternal(LBA, sectorCount, timeout)
    }

    override fun ReadVerifyLBA28(lba: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        return ReadVerifyInternal(lba, sectorCount, timeout)
    }

    override fun ReadVerifyLBA48(lba: Long, sectorCount: Short, timeout: Int): ATAResultWithData? {
        return ReadVerifyInternal(lba, sectorCount, timeout)
    }

    /**
     * The host-protected-area and DCO operations are not implemented for NVMe and throw.
     */
    override fun SetMaxAddress(lba: Long): ATAResultWithData? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun ReadDeviceConfigurationOverlay(): Result? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun SetDeviceConfigurationOverlay(dco: DeviceConfigurationIdentifySector?): Result? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun RestoreDeviceConfigurationOverlay(): Result? {
        throw UnsupportedOperationException("Not supported yet.")
    }

    override fun toString(): String = "NVMe"

    fun VendorId(): Long {
        return __Drive.vendorId
    }

    /**
     * Opens the device, sends the SMART log command into a buffer sized from its DataLen, and
     * returns null on failure.
     */
    fun ReadSmart(): NvmeSmartTable? {
        OpenDevice(readMode = true, writeMode = false)
        val smartCommand = CreateReadSmartControllerCommand()
        val dataBuffer = ByteBuffer.allocateDirect(smartCommand.DataLen.toInt()).order(ByteOrder.LITTLE_ENDIAN)
        val result = ExecuteCommand(smartCommand, dataBuffer)
        return if (result.IsNotOK()) {
            null
        } else {
            NvmeSmartTable(dataBuffer)
        }
    }

    override fun IsBusy(): Boolean {
        return __IsBusy
    }

    /**
     * Sets the same flag that IsBusy reports; FormatNVM and Sanitize do not change it themselves.
     */
    fun SetFormatNVMOrSanitizeBusy(inProgress: Boolean) {
        __IsBusy = inProgress
    }

    fun FormatNVM(secureEraseSettings: FormatNvmeMode): Result {
        OpenDevice(readMode = false, writeMode = true)
        val formatCommand = CreateFormatCommand(secureEraseSettings)
        // Zero-length buffer, because this command moves no data.
        val dataBuffer = ByteBuffer.allocate(0)
        return ExecuteCommand(formatCommand, dataBuffer)
    }

    fun Sanitize(sanitizeAction: SanitizeAction, pattern: Int): Result {
        OpenDevice(readMode = false, writeMode = true)

        val sanitizeCommand = CreateSanitizeCommand(sanitizeAction, pattern)
        val dataBuffer = ByteBuffer.allocate(0)

        return ExecuteCommand(sanitizeCommand, dataBuffer)
    }

    /**
     * Returns 512 zero bytes on failure. On success it copies out the shared log buffer, which the
     * next call overwrites.
     */
    fun GetSanitizeLog(): ByteArray {
        OpenDevice(readMode = true, writeMode = false)
        val sanitizeLogCommand = CreateSanitizeLogCommand()
        val buffer = __SanitizeLogBuffer
        val result = ExecuteCommand(sanitizeLogCommand, buffer)
        return if (result.IsNotOK()) {
            ByteArray(512)
        } else {
            Helper.GetBytesFromByteBuffer(__SanitizeLogBuffer)
        }
    }

    /**
     * Every admin path ends here. The native reply is read as two little-endian ints, and the
     * second int is attached as the number on both OK and Error results.
     */
    private fun ExecuteCommand(command: NvmeAdminCommand, dataBuffer: ByteBuffer): Result {
        val result = Native.ExecuteAdminCommand(__OpenDeviceID, command.Opcode, command.NamespaceId, command.DataLen, command.cdw10, command.cdw11, dataBuffer)
        val buffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)

        // native reply: status code followed by the command's result value
        val intResult = buffer.int
        val number = buffer.int

        return if (intResult != 0) Result.Error.SetNumberResult(number.toLong()) else Result.OK.SetNumberResult(number.toLong())
    }

    /**
     * Unlike the other queries this method does not call OpenDevice, so it relies on a handle
     * opened earlier; it returns -1 on failure.
     */
    fun ReadSmartTemperature(): Long {
        val command = CreateReadSmartControllerCommand()
        val buffer = __SmartTemperatureBuffer
        val res = ExecuteCommand(command, buffer)

        if (!res.OK()) {
            return -1L
        }

        //This buffer is populated inside ExecuteCommand method
        val temperature = __SmartTemperatureBuffer.uShort(1) //skip critical warning field
        // Masking with 0xFFFF undoes sign extension, so the 16-bit value stays unsigned before the
        // Kelvin-to-Celsius conversion.
        return (temperature.toInt() and 0xFFFF).PositiveKelvinToCelsiusLong()
    }

    /**
     * Synchronized because every call shares __GetFeaturesBuffer. The feature value is the reply's
     * second int, or -1 on failure.
     */
    @Synchronized
    fun GetFeatures(featureId: NvmeAdminFeature): Long {
        val command = CreateGetFeatureCommand(featureId)
        val buffer = __GetFeaturesBuffer
        val result = ExecuteCommand(command, buffer)
        return if (result.OK()) result.Number() else -1L
    }

    fun GetActivePowerState(): Long {
        val res = GetFeatures(NvmeAdminFeature.PowerManagement)
        // A failed query (-1) yields 15 after masking.
        return res and 0xF //return only least significant 4 bits
    }

    fun GetTemperatureTreshold(): Int {
        return GetFeatures(NvmeAdminFeature.TemperatureThreshold).toInt().PositiveKelvinToCelsius()
    }
}
