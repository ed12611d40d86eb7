/*
 * Finds an NVMe controller by rescanning PCI, grepping lspci for a non-volatile memory line and
 * confirming its slot under sysfs. It then reads the controller's memory address from lspci -v.
 * FindDrives returns at most one controller and turns every failure, thrown or not, into an empty
 * array.
 */
package drives.nvme

import DalmeTix.ATAController
import DalmeTix.System.IRecognizer
import Common.AtolaLogger
import Common.Helper
import common.RunBashCommandBlocking
import java.io.File

class NvmeRecognizer : IRecognizer {
    companion object {
        private const val LSPCI_PHRAZE = "Non-Volatile Memory"
        private const val SYSFS_PCI_BUS_DEVICES = "/sys/bus/pci/devices"
        /**
         * Scans lspci -v lines up to the first empty one and returns the first hex token after
         * "Memory at" as a Long, or -1 when the output is blank or no such line comes first.
         */
        fun GetControllerMemoryAddress(busSlot: String): Long {
            val deviceInfo = RunBashCommandBlocking("lspci -v -s $busSlot")
            if (deviceInfo.IsBlank)
                return -1
            val lines = deviceInfo.Text.split("\n")
            val memoryLineStart = "Memory at "
            for (line in lines) {
                if (line.length == 0)
                    break
                val trimmedLine = line.trim()
                if (trimmedLine.startsWith(memoryLineStart)) {
                    val addressPart = line.substring(memoryLineStart.length)
                    addressPart.trim().run {
                        val addressValue = substring(0, indexOf(" "))
                        return addressValue.toLong(16)
                    }
                }
            }
            return -1
        }
    }

    override fun FindDrives(): Array<ATAController> {
        try {
            NvmeController.RescanPci()
            // Gives the rescan 100 ms before lspci is queried.
            Helper.ThreadSleep(100)
            val lspci = RunBashCommandBlocking("lspci | grep -i \"$LSPCI_PHRAZE\"")
            if (lspci.Text.isBlank())
                return emptyArray()
            // Takes only the text before the first space of the whole output, which is the first
            // match's slot, for example "01:00.0".
            val busSlot =
                lspci.Text.takeWhile { it != ' ' }
            val device =
                File(SYSFS_PCI_BUS_DEVICES).list()
                    ?.firstOrNull { it.startsWith("0000:$busSlot") }
                    ?: return emptyArray()

            val memoryAddress = GetControllerMemoryAddress(busSlot)
            val controller = NvmeController(busSlot, memoryAddress)
            return arrayOf(controller)
        } catch (e: Throwable) {
            AtolaLogger.WriteError(e)
        }
        return emptyArray()
    }
}
