/*
 * Checks hardware ports by powering each one, waiting for and identifying its device, matching the
 * device name against the port settings, then measuring read and write throughput against expected
 * speeds. PortsCheck repeatedly picks ports that have no result yet, either all at once when an
 * octopus is present or through a selection dialog. It hands each group to RunCheckForGroup, which
 * runs CheckSinglePort for every port concurrently and collects the results. Each port's helpers
 * log into one SinglePortCheckContext and poll its IsStopped between steps.
 */
package ralmeLor.checks

import Common.AtolaLogger
import Common.Block
import Common.Enums.DiskResult
import Common.Helper
import com.google.common.base.Stopwatch
import common.ElapsedMS
import coroutines.IOContext
import drives.nvme.FormatNvmeMode
import drives.nvme.NvmeDisk
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.checks.dataModels.IdentifyDeviceResult
import ralmeLor.checks.dataModels.SinglePortCheckContext
import ralmeLor.common.IPort
import ralmeLor.common.NameId.PortId
import ralmeLor.common.PortType
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.dialog.PortsSelectionAnswer

/**
 * Total budget in ms for WaitForDevice's loop, also passed to port.IdentifyDevice; each WaitReady
 * call gets half of it.
 */
private const val WAIT_READY_TIMEOUT = 30000
/**
 * Pause after a successful FormatNVM before the second speed round; it is logged divided by 1000,
 * as 10.
 */
private const val FORMAT_NVM_DELAY_MS: Long = 10 * 1000

/**
 * Bytes per millisecond divided by 1000 gives MB/s, truncated: 2,000,000 sectors of 512 bytes in
 * 10,000 ms gives 102,400 bytes/ms, so 102. millis must be positive, because Long division by zero
 * throws.
 */
private fun CalculateSpeed(millis: Long, processedSectors: Long, sectorSize: Int) : Int = (((processedSectors*sectorSize)/millis) / 1000).toInt();

/**
 * Runs four timed attempts, each applying operation to successive blocks from LBA 0 until
 * readWriteDuration seconds pass. The result is the average speed of attempts 2 to 4. Any non-Ok
 * block returns (Error, 0) at once, after logging the block's LBA range.
 */
private fun MeasureDeviceOperationSpeed(
    port: IPort, 
    checkContext: SinglePortCheckContext,
    attemptFinishMessageKey: String,
    operationErrorMessageKey: String,
    operation: (IPort, Block) -> Common.Enums.DiskResult) : Pair<CheckResult, Int> {

    val resultSpeeds = mutableListOf<Int>()
    for (i in 1..4) {
        // continue rather than break, so after a stop the remaining attempts are skipped without
        // logging anything.
        if (checkContext.IsStopped) continue

        var processedSectors = 0L
        // Every step works on a block of 8*512 sectors, and Block.Next supplies the block for the
        // following step.
        var currentBlock = Block(0, 8 * 512)
        val stopwatch = Stopwatch.createStarted()
        // The loop condition is checked only between operations, so an attempt can overrun this
        // limit by one block's duration.
        val endTime = checkContext.readWriteDuration * 1000 // sec in ms

        while (!checkContext.IsStopped && stopwatch.ElapsedMS() < endTime) {
            val result = operation(port, currentBlock)
            if (result == Common.Enums.DiskResult.Ok) {
                processedSectors += currentBlock.Count()
                currentBlock = Block.Next(currentBlock)
            }
            else {
                checkContext.LogError(operationErrorMessageKey, currentBlock.LBA(), currentBlock.LastLBA())
                return Pair(CheckResult.Error, 0)
            }
        }

        // A stop during the attempt discards its partial measurement instead of averaging it.
        if (checkContext.IsStopped) continue

        val elapsedTime = stopwatch.ElapsedMS()
        // Relies on port.device having been set by IdentifyDevice before any speed check runs.
        val speed = CalculateSpeed(elapsedTime, processedSectors, port.device!!.sectorSize.toInt())

        if (i > 1) { // скипаем 1 попытку
            resultSpeeds.add(speed)
        }

        checkContext.LogInfo(attemptFinishMessageKey, i, speed)
    }

    // If all averaged attempts were skipped by a stop, average() is NaN and toInt() yields 0;
    // callers check IsStopped before using the speed.
    return Pair(CheckResult.Success, resultSpeeds.average().toInt())
}

/**
 * Returns the outcome plus a flag that is true only when a speed was actually measured and
 * compared. When isSpeedCheckFinal is false, a slow speed is logged as info instead of an error,
 * because a retry may follow.
 */
private fun PerformReadCheck(
    port: IPort, 
    expectedSpeed: Int, 
    checkContext: SinglePortCheckContext, 
    isSpeedCheckFinal: Boolean) : SpeedCheckResult {
    checkContext.LogInfo("StartingReading")

    val (checkResult, speed) = MeasureDeviceOperationSpeed(
        port, 
        checkContext,
        "ReadingAttemptSpeed", 
        "ErrorReadingBlock",
        ReadOperation)

    if (checkContext.IsStopped) return SpeedCheckResult(CheckResult.Stopped, false)
    if (checkResult == CheckResult.Error) {
        // An I/O error ends the check through Interrupt, and the flag is false because no speed
        // was compared.
        checkContext.Interrupt("InterruptedDueToReadError")
        return SpeedCheckResult(CheckResult.Error, false)
    }

    if (speed < expectedSpeed) {
        if (isSpeedCheckFinal) {
            checkContext.LogError("ReadSpeedError", speed, expectedSpeed)
        }
        else {
            checkContext.LogInfo("ReadSpeedError", speed, expectedSpeed)
        }
        return SpeedCheckResult(CheckResult.Error, true)
    }
    else
        checkContext.LogSuccessRow("ReadSpeed", speed)

    return SpeedCheckResult(CheckResult.Success, true)
}

/**
 * Mirrors PerformReadCheck but writes one pattern-filled buffer, allocated per call, to every
 * block in turn.
 */
private fun PerformWriteCheck(
    port: IPort, 
    expectedSpeed: Int, 
    checkContext: SinglePortCheckContext, 
    isSpeedCheckFinal: Boolean) : SpeedCheckResult {

    checkContext.LogInfo("StartingWriting")

    Helper.ThreadSleep(1000)

    val copyBuffer = port.AllocateBuffer()
    Helper.FillByteBufferWithPattern(copyBuffer.Buffer(), "0xFF", 8 * 512, 512)

    // The local function captures copyBuffer so it fits the (IPort, Block) signature. Blocks of
    // more than 8*512 sectors return Error instead of being written.
    fun WriteOperation(port: IPort, block: Block) = if (block.CountAsInt() > 8 * 512) {
        Common.Enums.DiskResult.Error
    } else {
        port.WriteSectors(block, copyBuffer)
    }

    val (checkResult, speed) = MeasureDeviceOperationSpeed(
        port, 
        checkContext,
        "WritingAttemptSpeed", 
        "ErrorWritingBlock",
        ::WriteOperation)

    // Freed before the stop and error checks, so every normal return below has already released
    // it.
    port.FreeBuffer(copyBuffer)

    if (checkContext.IsStopped) return SpeedCheckResult(CheckResult.Stopped, false)
    if (checkResult == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToWriteError")
        return SpeedCheckResult(CheckResult.Error, false)
    }

    if (speed < expectedSpeed) {
        if (isSpeedCheckFinal) {
            checkContext.LogError("WriteSpeedError", speed, expectedSpeed)
        }
        else {
            checkContext.LogInfo("WriteSpeedError", speed, expectedSpeed)
        }
        return SpeedCheckResult(CheckResult.Error, true)
    }
    else
        checkContext.LogSuccessRow("WriteSpeed", speed)

    return SpeedCheckResult(CheckResult.Success, true)
}

/**
 * Retries WaitReady in 15 s slices until it returns Ok, 30 s have elapsed in total, or a stop is
 * requested. On the IDE port a reset follows each failed wait. It returns false on timeout or
 * stop. For example, two failed 15 s waits use up the budget.
 */
private fun WaitForDevice(port: IPort, IsStopped: () -> Boolean): Boolean {
    val stopwatch = Stopwatch.createStarted()
    var success = false

    while (stopwatch.ElapsedMS() < WAIT_READY_TIMEOUT && !IsStopped()) {
        val result = port.WaitReady(WAIT_READY_TIMEOUT / 2) // попеременно делаем сброс (для IDE) и ждем девайса

        if (result == DiskResult.Ok) {
            success = true
            break
        }

        if (port.id == PortId.IDE) {
            port.Reset()
        }
    }

    return success
}

/**
 * Powers the port on and leaves it powered; CheckSinglePort powers it down in its finally block.
 * If the wait fails, only the EXT port still tries a direct identify, which counts as success when
 * it returns Ok. Otherwise the result reports not detected (waitReadyResult false), stopped, or a
 * non-Ok identify status.
 */
fun IdentifyDevice(
    port: IPort, 
    IsStopped: () -> Boolean) : IdentifyDeviceResult {

            port.SwitchPower(true)

            val waitReadyResult = WaitForDevice(port, IsStopped)

            if (waitReadyResult == false) {
                // устройство не найдено, если это расширение, то пробуем выполнить IdentifyDevice
                return if (port.id == PortId.EXT) {
                    val identifyResult = port.IdentifyDevice(WAIT_READY_TIMEOUT)
                    if (identifyResult != DiskResult.Ok) {
                        IdentifyDeviceResult(waitReadyResult = waitReadyResult)
                    }
                    else {
                        IdentifyDeviceResult(device = port.device)
                    }
                }
                else {
                    IdentifyDeviceResult(waitReadyResult = waitReadyResult)
                }
            }

            // Stop is checked again because the wait can end by timing out just as a stop is
            // requested.
            if (IsStopped()) return IdentifyDeviceResult(IsStopped = true)

            val identifyResult = port.IdentifyDevice(WAIT_READY_TIMEOUT)

            if (IsStopped()) return IdentifyDeviceResult(IsStopped = true, device = port.device)

            if (identifyResult != DiskResult.Ok) {
                return IdentifyDeviceResult(identifyResult = identifyResult, device = port.device)
            }

            return IdentifyDeviceResult(device = port.device)
}

/**
 * Resolves the port (IDE by id, others by location), rejects a missing controller or missing
 * settings, then identifies the device and runs the read check before the write check. Failures
 * are logged into the context, and the returned result is built by the context.
 */
private suspend fun CheckSinglePort(checkContext: SinglePortCheckContext) : CheckResult {
    if (checkContext.IsStopped) return checkContext.BuildResult()
    
    val portType = checkContext.location.Type
    val port = if (checkContext.location.Type == PortType.IDE) {
                    checkContext.Interactor.controllersContainer.GetPort(PortId.IDE)
                } else {
                    checkContext.Interactor.controllersContainer.GetPort(checkContext.location)
                }

    if (port == null) {
        checkContext.LogError("FailedToInitializeController", portType.name)

        if (portType == PortType.EXT) {
            checkContext.LogError("RestartUnitWithExtension")
        }

        return checkContext.BuildResult();
    }

    val settings = checkContext.portSettings 
                    ?: return checkContext.BuildErrorResult("PortSettingsNotSpecified")

    // The write check writes to the device, so a source port is refused while write protection is
    // on, before it is powered.
    if (port.id.IsSource && checkContext.Interactor.GPIOMediator.IsWriteProtectionEnabled) {
        checkContext.LogError("CannotPerformWriteCheckOnSource")
        return CheckResult.Error
    }

    // Everything after this point is covered by the finally block, so the port is powered down on
    // every exit, including exceptions.
    try {
        val identifyResult = IdentifyDevice(port, { checkContext.IsStopped })

        if (identifyResult.IsStopped) return checkContext.BuildResult()
        else if (identifyResult.waitReadyResult == false) return checkContext.BuildDeviceIsNotDetectedErrorResult()
        else if (identifyResult.identifyResult != Common.Enums.DiskResult.Ok) return checkContext.BuildErrorResult("IdentifyDeviceFailed")
        else {
            if (identifyResult.device?.name == settings.exceptedName) {
                checkContext.LogInfo("IdentifiedDevice", identifyResult.device!!.name)

                val disk = port.disk
                // Assumes every NvmeDisk here has controllerData.
                val isNvmeWithFormatNvm = disk is NvmeDisk && disk.controllerData!!.HasFormatNvm

                // NVMe disks that support FormatNvm get a second round, so slow speeds in the
                // first round are not logged as errors.
                var isSpeedCheckFinal = !isNvmeWithFormatNvm
                val readResult = PerformReadCheck(port, settings.read, checkContext, isSpeedCheckFinal)
                val writeResult = PerformWriteCheck(port, settings.write, checkContext, isSpeedCheckFinal)

                // The format and second round run only when HasSpeedCheckFailed reports a failure
                // for the read or write result.
                if (isNvmeWithFormatNvm && (readResult.HasSpeedCheckFailed() || writeResult.HasSpeedCheckFailed())) {
                    // запускаем форматирование и повторно проверяем скорость

                    checkContext.LogInfo("PerformNvmFormat", FORMAT_NVM_DELAY_MS / 1000)

                    var isFormatNvmPerformedSuccessfully : Boolean = false

                    try {
                        // Any exception from FormatNVM is treated the same as a non-OK status.
                        isFormatNvmPerformedSuccessfully = (disk as NvmeDisk).FormatNVM(FormatNvmeMode.UserDataErase).OK()
                    }
                    catch (ex: Throwable) {
                        // нужно если не удалось выполнить FormatNVM
                        isFormatNvmPerformedSuccessfully = false
                    }

                    if (isFormatNvmPerformedSuccessfully == false) {
                        checkContext.LogError("FailedToPerformNvmFormat")
                        checkContext.LogError("SpeedTestAttempt2WillNotStart")
                    }
                    else {
                        // The second round's return values are discarded; its slow speeds are now
                        // logged as errors through checkContext.
                        delay(FORMAT_NVM_DELAY_MS)
                        checkContext.LogInfo("SpeedTestAttempt2")

                        isSpeedCheckFinal = true
                        PerformReadCheck(port, settings.read, checkContext, isSpeedCheckFinal)
                        PerformWriteCheck(port, settings.write, checkContext, isSpeedCheckFinal)
                    }
                }
                if (identifyResult.device!!.name != settings.exceptedName) {
                    return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")
                }
                else {
                    return checkContext.BuildResult()
                }
            }
            else {
                return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")
            }
        }
    }
    catch (ex: Throwable) {
        // Unexpected exceptions are written to the log and turned into an error result that
        // carries their text.
        AtolaLogger.Write(ex)

        return checkContext.BuildErrorResult(ex.toString())
    }
    finally {
        port.SafePowerDown(false)
    }
}

// Параллельно проверяет порты группы; при checkUsbPluggedIn предлагает повторить проверку необнаруженных USB-устройств
@DelicateCoroutinesApi
suspend fun RunCheckForGroup(
    ports: Iterable<PortId>,
    interactor: ICheckInteractor,
    checkUsbPluggedIn: Boolean
) : Map<PortId, CheckResult> {
    fun FormatPort(port: PortId) = PortIdLabel(port)

    // Shows an info dialog and polls every 100 ms until it is answered, write protection is turned
    // off, or a stop is requested.
    if (interactor.GPIOMediator.IsWriteProtectionEnabled) {
        val dialogAnswer = interactor.ShowDialog(DialogType.Info, GetString("PortsCheck.WriteProterctionIsOn")).answer

        // ждет, когда пользователь нажмет ОК или выключит WriteProtection
        while (interactor.GPIOMediator.IsWriteProtectionEnabled && (interactor.IsStopped == false) && dialogAnswer.isCompleted == false) {
            delay(100)
        }

        // runCatching ignores failures from cancelling or closing a dialog that the user may
        // already have closed.
        runCatching {
            dialogAnswer.cancel()
            interactor.CloseDialogAndClearAnswer()
        }

        // A stop during the wait marks every port in the group Stopped without checking any of
        // them.
        if (interactor.IsStopped) return ports.associateWith { CheckResult.Stopped }
    }

    if (ports.count() > 1) {
        val postfix = ports.joinToString { FormatPort(it) }

        interactor.LogInfo("CheckingPorts", postfix);
    }

    // Contexts are created before launch so that CheckUsbPluggedInAndRetry can later read
    // IsDeviceDetected from them.
    val portToContext = ports.associateWith { 
        SinglePortCheckContext.Create(it, interactor) 
    }

    val tasks = ports.associateWith { port ->
        val context = portToContext[port]!!

        // Each port gets its own coroutine on IOContext, so all ports in the group are checked
        // concurrently; GlobalScope does not tie them to the caller's scope.
        GlobalScope.async(IOContext) {
            CheckSinglePort(context)
        }
    }
    // runBlocking blocks the current thread while it awaits each task in turn; the map keeps the
    // ports' order.
    val portsToResult = tasks.mapValues {
                                        runBlocking {
                                            it.value.await()
                                        }
                                    }.toMutableMap()

    // Retry results overwrite the first-round entries for the same USB ports.
    if (checkUsbPluggedIn == true) {
        val usbResults = CheckUsbPluggedInAndRetry(interactor, portToContext)
        portsToResult.putAll(usbResults)
    }

    return portsToResult
}

@DelicateCoroutinesApi
private suspend fun CheckUsbPluggedInAndRetry(interactor: ICheckInteractor, portToContext: Map<PortId, SinglePortCheckContext>) : Map<PortId, CheckResult> {
    // A retry is offered only when no USB port detected a device. The retried group is run with
    // checkUsbPluggedIn false, so it cannot prompt again.
    val usbPorts = portToContext.filterKeys { it.Type == PortType.USB }
    val isUsbDeviceDetected = usbPorts.values.any { it.IsDeviceDetected }

    if (isUsbDeviceDetected == false) {
        val dialog = interactor.ShowDialog(
                         DialogType.InfoWithStopButton, 
                         "USB devices are not detected. Please check that you plugged them in and press OK to retry test.")

        val res = dialog.WaitAnswer()
        
        // Any answer other than Yes keeps the first-round USB results, and an empty map is
        // returned.
        if (res.clickedButton == DialogButton.Yes) {
            return RunCheckForGroup(usbPorts.keys, interactor, false)
        }
    }

    return emptyMap()
}

/**
 * Treats the dialog's specificResult as an iterable of port names. Items that are not strings, or
 * that PortId.fromString maps to null, are dropped; a missing result gives an empty selection.
 */
private suspend fun ICheckInteractor.ShowPortSelectionDialog(availablePorts: Iterable<PortId>) : PortsSelectionAnswer {

    val dialog = ShowDialog(DialogType.PortsSelection, "", /* передача фактически любого объекта */ availablePorts);
    val clickResult = dialog.WaitAnswer()
    val specificResult = clickResult.specificResult

    val portsSelectionAnswer = PortsSelectionAnswer(
        clickedButton = clickResult.clickedButton,
        selectedPorts = (specificResult as? Iterable<*>)?.mapNotNull { item ->
			(item as? String)?.let { PortId.fromString(it) }
        } ?: emptyList()
    );

    return portsSelectionAnswer
}

@DelicateCoroutinesApi
suspend fun PortsCheck(interactor: ICheckInteractor): CheckResult {
    val portsResults = mutableMapOf<PortId, CheckResult>()  
    var iterationNumber = 0

    // Results are keyed by port, so the count reaches the full list only once every listed port
    // has been checked.
    while (interactor.IsStopped == false && portsResults.size != PortId.portsWithoutEXTPata.toList().size) {
        iterationNumber++
        val notCheckedPorts = PortId.portsWithoutEXTPata.toList().subtract(portsResults.keys)

        interactor.octopus?.HddAllPorts()

        // With an octopus, every remaining port is checked at once without a dialog;
        // RunCheckForGroup returns a result for each of them, so the loop runs only once.
        val selectedPorts = if (interactor.octopus != null) {
            notCheckedPorts
        }
        else {
            val selectedPortsAnswer = interactor.ShowPortSelectionDialog(notCheckedPorts)
            
            if (selectedPortsAnswer.clickedButton == DialogButton.StopCheck) {
                interactor.LogInfo("PortsCheckStopped");
                return CheckResult.Stopped
            }

            selectedPortsAnswer.selectedPorts.toList()
        }

        // An empty selection ends the loop; the ports checked so far decide (none: Success).
        if (selectedPorts.isEmpty()) {
            break
        }

        // The prompt to plug in USB devices and retry is offered only when this group contains a
        // USB port.
        val isUSBCheck = selectedPorts.any { it.Type == PortType.USB }
        val iterationCheckResult = RunCheckForGroup(selectedPorts, interactor, isUSBCheck)

        interactor.octopus?.TryClear()

        portsResults.putAll(iterationCheckResult)
    }

    // A stop overrides the results collected so far.
    if (interactor.IsStopped) {
        return CheckResult.Stopped
    }

    return CheckResult.Join(portsResults.values)
}
