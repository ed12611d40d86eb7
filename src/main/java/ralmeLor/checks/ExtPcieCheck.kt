/*
 * Checks the external PCIe slot. It finds the EXT port, reads the bus address of the last SLOT7
 * entry from dmidecode and queries lspci for that address. It then parses the link status speed
 * and width and compares them with the configured generation and width. Every failure logs a
 * message and returns Error.
 */
package ralmeLor.checks

import common.RunBashCommandBlocking
import ralmeLor.common.NameId
import ralmeLor.common.PortType
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import java.math.BigDecimal

fun ExtPcieCheck(interactor: CheckInteractor): CheckResult {
    // first throws NoSuchElementException if no port of type EXT is defined.
    val extPcieConnectorId = NameId.PortId.Ports.first { it.Type == PortType.EXT }

    val port = interactor.controllersContainer.GetPort(extPcieConnectorId)

    if (port == null) {
        interactor.LogError("RestartUnitWithExtension")
        return CheckResult.Error
    }

    val slotsResult = RunBashCommandBlocking("dmidecode -t slot")

    if (!slotsResult.IsOk) {
        interactor.AddErrorRow(slotsResult.Text)
        return CheckResult.Error
    }

    // Bus address of the last SLOT7 entry reported by dmidecode
    val pciAddress = slotsResult.Text
        .substringAfterLast("SLOT7")
        .substringAfter("Bus Address:")
        .substringBefore("\n")
        .trim()

    val pcieSpeedsResult = RunBashCommandBlocking("lspci -vv -s $pciAddress")

    if (!pcieSpeedsResult.IsOk) {
        interactor.AddErrorRow(pcieSpeedsResult.Text)
        return CheckResult.Error
    }

    val pcieSpeeds = pcieSpeedsResult.Text

    // If "LnkSta:" is absent, substringAfter keeps the whole text. For "LnkSta: Speed 8GT/s, Width
    // x4, ..." group 1 is "8".
    val speedRes = Regex("Speed ([0-9.]+).+").find(pcieSpeeds.substringAfter("LnkSta:"))

    if (speedRes == null || speedRes.groups.size <= 1) {
        interactor.LogError("ParsingError", *arrayOf("Speed"))
        return CheckResult.Error
    }

    // On the same example line, group 1 is "4".
    val widthRes = Regex("Width x([0-9]+),.+").find(pcieSpeeds.substringAfter("LnkSta:"))

    if (widthRes == null || widthRes.groups.size <= 1) {
        interactor.LogError("ParsingError", *arrayOf("Width"))
        return CheckResult.Error
    }

    try {
        // A captured value such as "." fails to parse and is caught below.
        val speed = speedRes.groups[1]!!.value.toBigDecimal()

        val pciGeneration = PcieSpeedToGeneration(speed)

        if (pciGeneration != interactor.settings.extPciExpressBusGen) {
            interactor.LogError("ExtPcieGenerationErrror", *arrayOf(pciGeneration, interactor.settings.extPciExpressBusGen))
            return CheckResult.Error
        }

        val width = widthRes.groups[1]!!.value.toInt()

        if (width != interactor.settings.extPciExpressBusWidth) {
            interactor.LogError("ExtPcieWidthError", *arrayOf(width, interactor.settings.extPciExpressBusWidth))
            return CheckResult.Error
        }

        interactor.LogInfo("ExtPcieCheckPassed", *arrayOf(pciGeneration, width))
    }
    catch (e: Exception) {
        interactor.AddErrorRow(e.message ?: "")
        return CheckResult.Error
    }

    return CheckResult.Success
}

/**
 * Maps a link speed in GT/s to a PCIe generation, with 0 for any unlisted speed. The when branches
 * compare with BigDecimal equals, which also checks scale, so "8" maps to 3 while "8.0" gives 0.
 */
fun PcieSpeedToGeneration(speed: BigDecimal): Int {
    return when (speed) {
        BigDecimal(2.5) -> 1
        BigDecimal(5.0) -> 2
        BigDecimal(8.0) -> 3
        BigDecimal(16.0) -> 4
        else -> 0
    }
}
