/*
 * Drives an Octopus board over a serial port, where each command is one byte and the board answers
 * with one byte. Create opens the port and probes the board, closing the port again if the probe
 * throws or fails. Exec writes the byte under the port lock, waits up to REPLY_TIMEOUT for a reply
 * and sorts the outcome into Ok, Timeout or Overflow. It then turns an Ok reply whose low seven
 * bits do not echo the command into Invalid. ExecWithWaitForTimeout sends a command and then
 * waits, bounded by the configured seconds, for a caller-supplied check.
 */
package ralmeLor.octopus

import Common.Helper
import com.google.common.base.Stopwatch
import common.ElapsedMS
import coroutines.IOContext
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ralmeLor.SerialComPort

class OctoBoard private constructor(
    private val port: SerialComPort,
    private val timeoutSeconds: Int
) : AutoCloseable {
    private val input get() = port.inputStream
    private val output get() = port.outputStream

    override fun close() {
        port.close()
    }

    /**
     * One-byte reply buffer shared by every call, used only inside the port lock.
     */
    private val buffer = ByteArray(1)

    /**
     * Holding port.lock across the write and the read keeps another holder of the same lock from
     * taking this command's reply.
     */
    private fun InternalExecWithPortTimeout(command: OctoCommand): OctoResult = synchronized(port.lock) {
        this.output.write(byteArrayOf(command.Bits))
        val stopWatch = Stopwatch.createStarted()
        // Polls about once per millisecond until a byte arrives or REPLY_TIMEOUT milliseconds
        // pass.
        while (this.input.available() <= 0) {
            if (stopWatch.ElapsedMS() > REPLY_TIMEOUT) break
            Helper.ThreadSleep(1)
        }
        // Elapsed time is checked again, so a reply seen only after 500 ms still counts as
        // Timeout; a non-Ok result carries the command byte, not a reply.
        if (stopWatch.ElapsedMS() > REPLY_TIMEOUT) return OctoResult(command.Bits, OctoResultType.Timeout)
        // More than one pending byte is reported as Overflow, and the pending bytes are discarded.
        if (this.input.available() > 1) {
            this.input.read(ByteArray(this.input.available()))
            return OctoResult(command.Bits, OctoResultType.Overflow)
        }
        // Exactly one byte is pending here, so it is the reply.
        this.input.read(this.buffer)
        return OctoResult(this.buffer[0], OctoResultType.Ok)
    }

    /**
     * Blocks the calling thread, and the result of Exec is ignored, so only the check decides the
     * outcome. For example, timeoutSeconds 5 gives the check 5000 ms before null is returned.
     */
    fun <T> ExecWithWaitForTimeout(command: OctoCommand, check: suspend CoroutineScope.() -> T): T? {
        val result = runBlocking(IOContext) {
            Exec(command)
            try {
                withTimeout(timeMillis = this@OctoBoard.timeoutSeconds * 1000L, check)
            } catch (e: TimeoutCancellationException) {
                null
            }
        }
        return result
    }

    fun Exec(command: OctoCommand): OctoResult {
        val result = InternalExecWithPortTimeout(command)
        // Only Ok replies are checked against the command; Timeout and Overflow pass through
        // unchanged.
        if (result.IsOk && !command.Validate(result.reply)) {
            return OctoResult(command.Bits, OctoResultType.Invalid)
        }
        return result
    }

    fun Clear() {
        // Clear throws on any non-Ok result, while TryClear ignores it.
        if (!Exec(OctoCommand.ClearState).IsOk) {
            throw IOException("Invalid octopus init command reply.")
        }
    }

    fun HddAllPorts() {
        Exec(OctoCommand.AllPorts)
    }

    fun TryClear() {
        Exec(OctoCommand.ClearState)
    }

    companion object {
        /**
         * Milliseconds, compared against ElapsedMS.
         */
        private const val REPLY_TIMEOUT = 500
        fun Create(commandTimeout: Int) = OctoBoard(
            SerialComPort.OctopusPort(),
            commandTimeout
        ).AndValidate()

        private fun OctoBoard.AndValidate(): OctoBoard {
            // An exception or a failed probe closes the port before propagating, so a failed
            // Create does not leave the port open.
            val attached = try {
                TestOctopusAttached(this)
            } catch (e: Exception) {
                port.close()
                throw e
            }
            if (!attached) {
                port.close()
                throw IOException("Invalid octopus test command reply.")
            }
            return this
        }

        private fun TestOctopusAttached(board: OctoBoard): Boolean {
            // The sequence is clear, probe, AllPorts, then clear again, and either Clear may
            // throw.
            board.Clear()
            // An attached board answers this probe byte with 0
            val probeCommand = OctoCommand.FromBits(0b1000_0000.toByte())
            // Skips Validate and compares the whole byte, so a Timeout or Overflow result, which
            // carries 0x80, fails the check against 0.
            val reply = board.InternalExecWithPortTimeout(probeCommand)
            if (reply.ReplyByte != 0.toByte()) {
                return false
            }

            // AllPorts must come back Ok with its low seven bits echoed.
            if (!board.Exec(OctoCommand.AllPorts).IsOk) {
                return false
            }

            board.Clear()
            return true
        }
    }
}
