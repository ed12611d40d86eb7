/*
 * Carries one admin command, with its length and dwords defaulting to zero.
 */
package drives.nvme

data class NvmeAdminCommand(
        val Opcode: Byte,
        val NamespaceId: Long,
        val DataLen: Long = 0,
        val cdw10: Long = 0,
        val cdw11: Long = 0
)
