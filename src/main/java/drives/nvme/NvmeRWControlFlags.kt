/*
 * Holds single-bit control flags at bits 15 and 14; bit 15 as a Short is -32768.
 */
package drives.nvme

import common.shl

enum class NvmeRWControlFlags(val Flag: Short) {
    LimitedRetry((1 shl 15).toShort()),
    ForceUnitAccess((1 shl 14).toShort())
}
