/*
 * Describes one NVMe I/O request and derives its code, read/write flags and byte length from the
 * command type and range.
 */
package drives.nvme

class NvmeIoCommand(
    val Command: NvmeIOCommandType,
    val Lba: Long = 0,
    val Count: Int = 0,
    val Timeout: Int = 5000,
    val BufferOffset: Int = 0,
    val SectorSize: Int = 0x1000000
) {
    val Code: Byte get() = Command.Code

    /**
     * This is an Int product, so at the default SectorSize of 0x1000000 (16,777,216) a Count of
     * 128 reaches 2^31 and wraps negative.
     */
    val TransferSize: Int get() = Count * SectorSize

    val IsReadCommand: Boolean get() = Command.IsRead
    val IsWriteCommand: Boolean get() = Command.IsWrite

    /**
     * Only Command, Timeout and SectorSize are carried over from this instance.
     */
    fun Copy(
        lba: Long, count: Int, transferSize: Int, bufferOffset: Int
    ): NvmeIoCommand {
        return NvmeIoCommand(
            Command,
            lba,
            count,
            Timeout,
            bufferOffset,
            SectorSize
        )
    }
}
