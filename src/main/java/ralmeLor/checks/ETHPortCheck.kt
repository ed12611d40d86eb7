/*
 * Runs an Ethernet loopback test that expects eno1 and eno2 to be linked by a cable. It first
 * checks that the IP reset button is not stuck, then waits for the operator to press and release
 * it. Each port is then moved into its own network namespace on one /24 subnet, and a ping checks
 * the link. An iperf server and client then measure throughput, and the mean of the two reported
 * rates is compared with the configured minimum. The finally block deletes the namespaces and
 * restores networking, multicast and the display on every exit path, including Stopped and Error.
 */
package ralmeLor.checks

import Communication.NetworkHelper
import coroutines.IOContext
import java.io.InputStreamReader
import java.io.SequenceInputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

/**
 * Each port gets its own namespace so traffic between the two addresses must cross the physical
 * link instead of being routed locally by the kernel.
 */
private const val __ServerNamespace = "ns_server"
private const val __ClientNamespace = "ns_client"
private const val __Interface1 = "eno1"
private const val __Interface2 = "eno2"
private const val __ServerIp = "192.168.1.1"
private const val __ClientIp = "192.168.1.2"
private val __Runtime = Runtime.getRuntime()

/**
 * Returns Stopped only when the operator stops during the button wait; every detected failure
 * returns Error, and exceptions propagate after the finally block runs.
 */
suspend fun ETHPortCheck(interactor: CheckInteractor): CheckResult {
    // If IP reset button is pressed -> ask if it is stucked
    if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
        val btnStuckedAnswer = interactor
            .ShowDialog(DialogType.Question, GetString("ETHPortCheckIPButtonPressed"))
            .WaitAnswer()
        // A No answer fails at once, while Yes re-reads the button and fails only if it is still
        // held; any other button lets the check continue.
        if (btnStuckedAnswer.clickedButton == DialogButton.No) {
            interactor.LogError("ETHPortCheckIPButtonStucked")
            return CheckResult.Error
        } else if (btnStuckedAnswer.clickedButton == DialogButton.Yes) {
            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
                interactor.LogError("ETHPortCheckIPButtonStucked")
                return CheckResult.Error
            }
        }
    } else {
        interactor.LogInfo("ETHPortCheckIPButtonNotPressed")
    }

    try {

        interactor.ShowDialog(DialogType.Info, GetString("ETHPortCheckPlugCabel"))
        // Wait button
        interactor.GPIOMediator.display.SwitchDisplayMonitoring(false)
        // Multicast stays paused for the whole test and is resumed in the finally block.
        interactor.UnitNetwork.PauseMulticastServer(true)
        delay(2000)
        interactor.GPIOMediator.display.Clear()
        interactor.GPIOMediator.display.WriteText(GetString("ETHPortHoldResetBtn"))
        var i = 0
        while (true) {
            // Each pass waits 10 ms, so 1000 passes re-show the plug-cable dialog roughly every 10
            // s until the button is pressed.
            if (i == 1000) {
                interactor.CloseDialogAndClearAnswer()
                interactor.ShowDialog(DialogType.Info, GetString("ETHPortCheckPlugCabel"))
                i = 0
            }
            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
                break
            }
            if (interactor.IsStopped) {
                return CheckResult.Stopped
            }
            delay(10)
            i++
        }

        // Wait until the button is released
        while (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
            delay(10)
        }

        interactor.GPIOMediator.display.Clear()
        interactor.GPIOMediator.display.WriteText(GetString("ETHPortCalculating"))

        // Runs before setup because ip netns add fails on an existing namespace, which would make
        // SetUpInterface return false after an earlier interrupted run.
        CleanUp()

        interactor.LogInfo("PreparingPort", __Interface1)
        val isSetUpPort1Ok = SetUpInterface(
            __ServerNamespace,
            __Interface1,
            "$__ServerIp/24"
        )
        if (!isSetUpPort1Ok) {
            interactor.LogError("CouldNotPrepare", __Interface1)
            return CheckResult.Error
        }
        delay(1_000)

        // Button
        if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
            return CheckResult.Error
        }
        interactor.LogInfo("PreparingPort", __Interface2)
        val isSetUpPort2Ok = SetUpInterface(
            __ClientNamespace,
            __Interface2,
            "$__ClientIp/24"
        )
        if (isSetUpPort2Ok) {
            // Gives eno2 3 s after being brought up before the ping.
            delay(3000)
        } else {
            interactor.LogError("CouldNotPrepare", __Interface2)
            return CheckResult.Error
        }

        // Button
        if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
            return CheckResult.Error
        }
        // Pings the client address from the server namespace; success shows the two ports reach
        // each other over the link.
        if (!Ping(__ServerNamespace, __ClientIp)) {
            interactor.LogError("NetworkConfigurationIsWrong")
            return CheckResult.Error
        }
        if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
            return CheckResult.Error
        }

        // Server
        interactor.LogInfo("SettingUpServer")
        var serverSpeed: Double = 0.0
        // -f m makes iperf report in Mbit/s, and -B binds the server to the server-side address.
        val serverProcess = __Runtime.exec("ip netns exec $__ServerNamespace iperf -s -f m -B $__ServerIp")
        // The reader coroutine is not awaited. serverSpeed therefore holds whatever it has parsed
        // by the time the average is computed, and stdout is read to its end before stderr.
        GlobalScope.async(IOContext) {
            InputStreamReader(
                SequenceInputStream(serverProcess.inputStream, serverProcess.errorStream), Charsets.UTF_8
            ).forEachLine {
                // Only a "Server Report:" line whose last non-empty token parses as a number sets
                // serverSpeed. Every other line is just logged.
                val speed = if (it.contains("Server Report:")) {
                    it.split(Regex("[ \t\n]"))
                        .reversed().firstOrNull { x -> x.isNotEmpty() }
                        ?.toDoubleOrNull()
                } else {
                    null
                }
                if (speed != null) {
                    serverSpeed = speed
                    interactor.LogInfo("ETHServerIsListening")
                } else {
                    interactor.LogInfo("Info: $it")
                }
            }
        }
        // Checked right after start, so this only catches a server that exits immediately.
        if (!serverProcess.isAlive) {
            interactor.LogError("CouldNotSetUpServer", serverProcess.exitValue())
            return CheckResult.Error
        }
        if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState()) {
            serverProcess.destroy()
            return CheckResult.Error
        }

        interactor.LogInfo("RunningEthernetTest")
        val clientProcess =
            __Runtime.exec("ip netns exec $__ClientNamespace iperf -f m -c $__ServerIp -B $__ClientIp")

        // await suspends until the client closes both output streams; each line is logged and also
        // kept for the speed parse.
        val clientOutput = GlobalScope.async(IOContext) {
            InputStreamReader(
                SequenceInputStream(clientProcess.inputStream, clientProcess.errorStream), Charsets.UTF_8
            ).useLines { lines ->
                lines.map { line ->
                    interactor.LogInfo(line)
                    line
                }
                    .joinToString("\n")
            }
        }.await()

        // The server is destroyed only after the client has finished, so the server's report can
        // arrive first.
        val clientExitCode = clientProcess.waitFor()
        serverProcess.destroy()
        if (clientExitCode != 0) {
            interactor.LogError("IperfFailed", clientExitCode)
            interactor.LogError(clientOutput)
            return CheckResult.Error
        }
        // The client's last token is dropped and the one before it is taken as its rate, in Mbit/s
        // because of "-f m". A client ending "941 Mbits/sec" with a server report of 935 gives
        // (941 + 935) / 2 = 938. If no server report parsed, serverSpeed stays 0.0 and the client rate
        // is halved.
        val result = (clientOutput.split(*charArrayOf(' ', '\t', '\n')).dropLast(1).last().toDouble() + serverSpeed) / 2
        if (result < interactor.settings.ethernetMinSpeed) {
            interactor.LogError("ErrorSpeed", result, interactor.settings.ethernetMinSpeed)
            return CheckResult.Error
        }
        interactor.LogSuccessRow("OkSpeed", result)
        return CheckResult.Success
    } finally {
        // Runs on every exit path. CleanUp deletes the namespaces, which returns eno1 and eno2 to
        // the default namespace before the static connection is recreated.
        interactor.GPIOMediator.display.Clear()
        interactor.GPIOMediator.display.WriteText("Plug ethernet")
        interactor.GPIOMediator.display.SetPosition(0x40.toByte())
        interactor.GPIOMediator.display.WriteText("cable")
        CleanUp()
        NetworkHelper.RecreateStaticConnection()
        // Polls every 100 ms with no timeout until only one connection remains.
        while (!NetworkHelper.IsOnlyOneConnection()) {
            delay(100)
        }
        NetworkHelper.RefreshConnection(true)
        interactor.UnitNetwork.PauseMulticastServer(false)
        interactor.GPIOMediator.display.SwitchDisplayMonitoring(true)
        interactor.CloseDialogAndClearAnswer()
    }
}

/**
 * Waits 1 s, then sends one echo request with a 1 s deadline; the result is true only on exit code
 * 0.
 */
private suspend fun Ping(fromNamespace: String, toIp: String): Boolean {
    val cmd = "ip netns exec $fromNamespace ping -w 1 -c 1 $toIp"
    delay(1000)
    return __Runtime.exec(cmd).waitFor() == 0
}

/**
 * Exit codes are ignored, so this also works when the namespaces do not exist; the down/up cycle
 * resets both links.
 */
private fun CleanUp() {
    __Runtime.exec("ip netns del $__ServerNamespace").waitFor()
    __Runtime.exec("ip netns del $__ClientNamespace").waitFor()
    __Runtime.exec("ip link set $__Interface1 down").waitFor()
    __Runtime.exec("ip link set $__Interface1 up").waitFor()
    __Runtime.exec("ip link set $__Interface2 down").waitFor()
    __Runtime.exec("ip link set $__Interface2 up").waitFor()
}

/**
 * All five commands run even after one fails, and the result is true only if each exits with 0.
 * For example, an existing namespace makes the add step fail and the whole call return false.
 */
private fun SetUpInterface(namespace: String, interfaceName: String, ip: String): Boolean {
    val res = arrayListOf<Int>()
    res += __Runtime.exec("ip link set $interfaceName down").waitFor()
    res += __Runtime.exec("ip netns add $namespace").waitFor()
    res += __Runtime.exec("ip link set $interfaceName netns $namespace").waitFor()
    res += __Runtime.exec("ip netns exec $namespace ip addr add dev $interfaceName $ip").waitFor()
    res += __Runtime.exec("ip netns exec $namespace ip link set dev $interfaceName up").waitFor()
    return res.all { it == 0 }
}
