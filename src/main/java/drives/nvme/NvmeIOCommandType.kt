/*
 * The two NVMe I/O command kinds, with their opcodes and lazily derived read/write flags.
 */
package drives.nvme

enum class NvmeIOCommandType(val Code : Byte) {
    Write(0x01.toByte()), Read(0x02.toByte());

    val IsRead: Boolean by lazy { Code == Read.Code }
    val IsWrite: Boolean by lazy { Code == Write.Code }
}
