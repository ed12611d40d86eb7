/*
 * Maps each Identify target to its one-byte CNS code; the values jump from 0x04 to 0x10.
 */
package drives.nvme

enum class NvmeIdentifyCns(val value: Byte) {
    NS(0x00),
    CTRL(0x01),
    NS_ACTIVE_LIST(0x02),
    NS_DESC_LIST(0x03),
    NVMSET_LIST(0x04),
    NS_PRESENT_LIST(0x10),
    NS_PRESENT(0x11),
    CTRL_NS_LIST(0x12),
    CTRL_LIST(0x13);
}
