/*
 * Runs an interactive serial-port check: it opens the external port, verifies the baud rate,
 * confirms nothing echoes before the user shorts RX and TX, then loops test data back and asks
 * about the LED. OpenComPort supplies the port plus any early result, and CheckRxTx does the timed
 * loopback. ComPortChecker drives the dialogs and folds everything into one CheckResult.
 */
package ralmeLor.checks

import Common.AtolaLogger
import Common.Helper

import com.google.common.base.Stopwatch

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import ralmeLor.SerialComPort
import ralmeLor.GetString
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun ComPortChecker(interactor: ICheckInteractor): CheckResult {
	// When an octopus is present, the whole check is skipped and counted as success.
	if (interactor.octopus != null) {
		interactor.LogInfo("SerialPortCheckSkip")
		return CheckResult.Success
	}

	var opened: Pair<SerialComPort, CheckResult?>
	try {
		opened = OpenComPort(interactor)
	} catch (ex: Throwable) {
		interactor.AddLogRow(LogRow("Cannot find com port", LogType.Error))
		return CheckResult.Error
	}

	val port = opened.first
	// This is non-null only after a baud-rate problem, and then stays Error unless a stop replaces
	// it.
	var checkResult = opened.second

	// use closes the port on every return, break and exception out of this block.
	port.use {
		var finalCheckResult = false

		interactor.LogInfo("StartingSerialPortCheck")

		// Sends the 5 bytes of FIRST_STRING_TEST before the pins are shorted, so any input after
		// 500 ms is logged as an error.
		port.outputStream.write(FIRST_STRING_TEST.toByteArray(), 0, 5)
		delay(500)

		if (port.inputStream.available() != 0) {
			interactor.LogError("ReceivedSomethingNotClosedRXTX")
			checkResult = CheckResult.Error
		}

		if (checkResult == null) {
			val dialog = interactor.ShowDialog(DialogType.Info, GetString("ShortPinsRXTX"))
			dialog.WaitAnswer()
		}

		// Each pass clears the repeat flag first, so the loop ends unless a dialog answer sets it
		// again.
		var isTestingRXTXAgain: Boolean
		do {
			isTestingRXTXAgain = false

			if (interactor.IsStopped) {
				checkResult = CheckResult.Stopped
				break
			}

			val rxTxTestsResult = CheckRxTx(interactor, port.outputStream, port.inputStream)

			if (!rxTxTestsResult) {
				finalCheckResult = false

				if (!interactor.IsStopped) {
					val dialog = interactor.ShowDialog(DialogType.Question, GetString("EnsureYouClosedRXTXRestart"))
					val dialogResolution = dialog.WaitAnswer()

					if (dialogResolution.clickedButton == DialogButton.Yes)
						isTestingRXTXAgain = true
				} else {
					checkResult = CheckResult.Stopped
					break
				}
			} else {
				// RX_TX test is successful
				finalCheckResult = true

				if (!interactor.IsStopped) {
					val dialog = interactor.ShowDialog(DialogType.QuestionWithRepeat, GetString("SerialPortLedGlowing"))
					val dialogAnswer = dialog.WaitAnswer()
					// Repeat reruns the loopback, StopCheck ends as Stopped, No turns a passed
					// loopback into Error, and Yes keeps success.
					when (dialogAnswer.clickedButton) {
						DialogButton.Repeat -> isTestingRXTXAgain = true
						DialogButton.StopCheck -> {
							checkResult = CheckResult.Stopped; break
						}
						DialogButton.Yes -> {
						}

						DialogButton.No -> {
							interactor.AddLogRow(LogRow("Something is wrong with the serial port led", LogType.Error))
							finalCheckResult = false
						}

						else -> throw NotImplementedError("DialogButton result " + dialogAnswer.clickedButton)
					}
				} else {
					checkResult = CheckResult.Stopped
					break
				}
			}

		} while (isTestingRXTXAgain)

		// An explicit result takes priority, so a wrong baud rate followed by a passed loopback
		// still returns Error.
		if (checkResult != null) return checkResult!!
		return if (finalCheckResult) CheckResult.Success else CheckResult.Error
	}
}

private fun OpenComPort(interactor: ICheckInteractor): Pair<SerialComPort, CheckResult?> {
	val port = SerialComPort.ExternalPort()

	// Reading the baud rate may throw, so both a mismatch and an exception close the port and
	// return one reopened at MINIMAL_SPEED, paired with Error, so the test can still run.
	try {
		if (port.baudRate != DEFAULT_SPEED) {
			interactor.LogError("BaudRateError", DEFAULT_SPEED)
			port.close()
			return Pair(SerialComPort.ExternalPort(MINIMAL_SPEED), CheckResult.Error)
		}
	} catch (ex: Exception) {
		AtolaLogger.Write(ex)
		interactor.LogError("BaudRateError", DEFAULT_SPEED)
		port.close()
		return Pair(SerialComPort.ExternalPort(MINIMAL_SPEED), CheckResult.Error)
	}
	return Pair(port, null)
}

private fun CheckRxTx(
	interactor: ICheckInteractor,
	serialOutputStream: OutputStream,
	serialInputStream: InputStream
): Boolean {
	interactor.LogInfo("SendingReceivingBytes")

	val stopwatch = Stopwatch.createStarted()
	val stringBuilder = StringBuilder()
	for (j in 0..19) {
		stringBuilder.append(SECOND_STRING_TEST)
	}
	val stringForTest = stringBuilder.toString()

	// Each round writes 20 copies of SECOND_STRING_TEST, waits 300 ms, and reads only what is
	// available then. Any round that differs, including a short read, fails, so roughly two dozen
	// rounds within 7 seconds must all match.
	while (stopwatch.elapsed(TimeUnit.MILLISECONDS) < 7000) {
		serialOutputStream.write(stringForTest.toByteArray(), 0, stringForTest.length)
		Helper.ThreadSleep(300)
		val buffer = ByteArray(serialInputStream.available())
		serialInputStream.read(buffer)
		val receivedFromPort = String(buffer)
		if (receivedFromPort != stringForTest) {
			interactor.AddLogRow(LogRow("Received different bytes from serial port with closed RX+TX", LogType.Warning))
			return false
		}
	}
	return true
}

private const val DEFAULT_SPEED: Int = 115200
private const val MINIMAL_SPEED: Int = 9600
private const val FIRST_STRING_TEST: String = "Probe"
private const val SECOND_STRING_TEST: String = "Probe1234567890DSFAutoChecker1234567890Probe1234567890DSFAutoChecker1234567890Probe1234567890DSFAutoChecker1234567890"
