/*
 * Wraps an NvmeDrive and an identify status as an ATAIdentifyStatusWithData whose data is the
 * drive's model, firmware and serial as text.
 */
package drives.nvme

import DalmeTix.ATAIdentifyStatusWithData
import DalmeTix.Enums.ATAIdentifyStatus

class NvmeIdStatus(
    val Drive: NvmeDrive,
    idStatus: ATAIdentifyStatus
) : ATAIdentifyStatusWithData(idStatus, ToIdentifyData(Drive)) {
    companion object {
        val error = NvmeIdStatus(
            NvmeDrive.Empty,
            ATAIdentifyStatus.idsNotDetected
        )

        /**
         * A null drive yields 100 zero bytes; otherwise the joined text is encoded as UTF-8.
         */
        private fun ToIdentifyData(drive: NvmeDrive?): ByteArray {
            if (drive == null)
                return ByteArray(100)
            val str = "${drive.model} ${drive.firmware}  ${drive.serial}"
            return str.toByteArray()
        }
    }
}
