/*
 * Runs external programs as child processes and collects their exit code and output. Most entry
 * points go through InternalRun, which starts the process on IOContext, reads stdout and stderr at
 * the same time so that neither pipe can fill up, and polls until the process exits. The wrappers
 * add bash -c, block the caller with runBlocking, launch in GlobalScope, or call check on IsOk.
 * The Bare variants use Runtime.exec instead and return only the exit code.
 */
package common

import Common.AtolaLogger
import coroutines.IOContext
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

private fun Process.readOutput(): ByteArray = inputStream.use { it.readBytes() }
private fun Process.waitForExit(): Int = waitFor()

/**
 * Any throwable, including a failure to start the process, is logged and turned into a result with
 * exit code 0, empty output and the exception, so callers get no exception from here.
 */
private suspend fun InternalRun(vararg command: String, delay: Long = 50, redirectErrorStream: Boolean): SystemCommandResult {
    try {
        return withContext(IOContext) {
            val process: Process = ProcessBuilder().command(command.toList()).redirectErrorStream(redirectErrorStream).start()
            val output = async { process.readOutput() }
            // Stderr is read and dropped. When redirectErrorStream is true, stderr is already
            // merged into stdout, so this read ends at once.
            launch { process.errorStream.use { it.readBytes() } }
            val result = async { process.waitForExit() }
            // The loop polls every delay milliseconds instead of awaiting directly. That way a
            // cancellation thrown by delay is caught here and turned into destroyForcibly.
            while (!result.isCompleted) {
                try {
                    delay(delay)
                }
                catch (e: CancellationException) {
                    // Cancelled while waiting: kill the process so the exit code can arrive
                    if (!result.isCompleted) {
                        process.destroyForcibly()
                    }
                }
            }
            SystemCommandResult(result.await(), output.await())
        }
    }
    catch (e: Throwable) {
        AtolaLogger.Write("Running of ${command.joinToString(" ")} was unsuccessful: $e")
        return SystemCommandResult(0, ByteArray(0), e)
    }
}

suspend fun RunSystemCommand(command: Array<out String>, redirectErrorStream: Boolean = true): SystemCommandResult {
    return InternalRun(*command, redirectErrorStream = redirectErrorStream)
}

/**
 * exec splits cmd on whitespace with no shell, and its output is read and discarded.
 */
fun RunSystemCommandBareBlocking(cmd: String): Int {
    val process = Runtime.getRuntime().exec(cmd)
    // Closing stdin gives the child end-of-input if it tries to read.
    process.outputStream.close()
    // Stderr is drained on its own thread while this thread reads stdout, so a full stderr pipe
    // cannot stall the child.
    Thread { process.errorStream.use { it.readBytes() } }.start()
    process.readOutput()
    return process.waitFor()
}

suspend fun RunSystemCommandBare(cmd: String): Int {
    // The blocking exec and waitFor run on IOContext, off the caller's thread.
    return withContext(IOContext)
    {
        RunSystemCommandBareBlocking(cmd)
    }
}
suspend fun RunBashCommand(command: String, redirectErrorStream: Boolean = true): SystemCommandResult =
    RunSystemCommand(arrayOf("/bin/bash", "-c", command), redirectErrorStream = redirectErrorStream)

suspend fun RunBashCommandWithCheck(command: String, redirectErrorStream: Boolean = true): SystemCommandResult {
    val result = RunSystemCommand(arrayOf("/bin/bash", "-c", command), redirectErrorStream = redirectErrorStream)
    // When IsOk is false, check throws IllegalStateException with the command and its output text.
    check (result.IsOk) { "Error running command: $command\n${result.Text}" }
    return result
}

fun FireAndForgetSystemCommand(command: Array<out String>, redirectErrorStream: Boolean = true) {
    // The launch is not tied to any caller scope, and its result is dropped.
    GlobalScope.launch(IOContext) {
        InternalRun(*command, redirectErrorStream = redirectErrorStream)
    }
}

fun RunSystemCommandBlocking(command: Array<out String>, delay: Long = 50, redirectErrorStream: Boolean = true): SystemCommandResult {
    return runBlocking { InternalRun(*command, delay = delay, redirectErrorStream = redirectErrorStream) }
}

fun RunBashCommandBlocking(command: String, redirectErrorStream: Boolean = true): SystemCommandResult =
    RunSystemCommandBlocking(arrayOf("/bin/bash", "-c", command), redirectErrorStream = redirectErrorStream)

fun RunBashCommandBlockingWithCheck(command: String, redirectErrorStream: Boolean = true): SystemCommandResult {
    val result = RunSystemCommandBlocking(arrayOf("/bin/bash", "-c", command), redirectErrorStream = redirectErrorStream)
    check (result.IsOk) { "Error running command: $command\n${result.Text}" }
    return result
}

fun FireAndForgetBashCommand(command: String, redirectErrorStream: Boolean = true) {
    FireAndForgetSystemCommand(arrayOf("/bin/bash", "-c", command), redirectErrorStream = redirectErrorStream)
}

/**
 * Each element of args is passed as its own argv entry, so bash does not re-split it.
 */
fun RunBashScriptBlocking(script: File, args: Array<String>, redirectErrorStream: Boolean = true): SystemCommandResult =
    RunSystemCommandBlocking(arrayOf("/bin/bash", script.canonicalPath, *args), redirectErrorStream = redirectErrorStream)
