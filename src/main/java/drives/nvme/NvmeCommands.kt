package drives.nvme

/**
 * 16 MiB = 16,777,216 bytes.
 */
const val NVME_MAX_TRANSFER_SIZE_IN_BYTES = 16 * 1048576

/**
 * All-ones namespace ID, which addresses every namespace.
 */
const val DEFAULT_NAMESPACE = 0xFFFFFFFFL

const val GET_LOG_PAGE: Byte = 0x02
const val SET_FEATURES: Byte = 0x09
const val GET_FEATURES: Byte = 0x0a

const val SMART_LOG_ID = 0x02
const val SANITIZE_LOG_ID = 0x81
const val LOG_COMMAND_LEN = 0x200L // in bytes

const val FORMAT_NVM_COMMAND = 0x80.toByte()
const val SANITIZE_COMMAND: Byte = 0x84.toByte()

const val NVME_IDENTIFY_DATA_SIZE = 0x1000

// For CreateSanitizeCommand: cdw10 - Sanitize Action combined with the other sanitize flags
//							 cdw11 - Overwrite Pattern (OVRPAT). Only needed for Overwrite action
fun CreateReadSmartControllerCommand(): NvmeAdminCommand {
    return GetLogPageCommand(SMART_LOG_ID)
}

fun CreateFormatCommand(secureEraseSettings: FormatNvmeMode): NvmeAdminCommand {
    return NvmeAdminCommand(FORMAT_NVM_COMMAND, DEFAULT_NAMESPACE, cdw10 = secureEraseSettings.Flag.toLong())
}

fun CreateSanitizeCommand(sanitizeAction: SanitizeAction, pattern: Int): NvmeAdminCommand {
    // 16 is 0x10, ORed into cdw10 above the action value; the pattern goes in cdw11, and the
    // namespace is 0.
    val count = 16L
    return NvmeAdminCommand(SANITIZE_COMMAND, 0, cdw10 = sanitizeAction.Flag.toLong() or count, cdw11 = pattern.toLong())
}

fun CreateSanitizeLogCommand(): NvmeAdminCommand {
    return GetLogPageCommand(SANITIZE_LOG_ID)
}

// cdw10 - zero-based number of dwords to read in the upper 16 bits, Log Page Identifier (LID) in the lower bits
private fun GetLogPageCommand(lid: Int): NvmeAdminCommand {
    // Upper 16 bits hold 127, a zero-based count, so 128 dwords = 512 bytes are read, matching
    // LOG_COMMAND_LEN; change both together.
    return NvmeAdminCommand(GET_LOG_PAGE, DEFAULT_NAMESPACE, LOG_COMMAND_LEN, (127L shl 16) + lid.toLong())
}

fun CreateGetFeatureCommand(featureId: NvmeAdminFeature): NvmeAdminCommand {
    return NvmeAdminCommand(GET_FEATURES, DEFAULT_NAMESPACE, cdw10 = featureId.Code.toLong())
}

fun CreateSetFeatureCommand(featureId: NvmeAdminFeature, value: Long): NvmeAdminCommand {
    return NvmeAdminCommand(SET_FEATURES, DEFAULT_NAMESPACE, cdw10 = featureId.Code.toLong(), cdw11 = value)
}
