/*
 * Zeroes the first 2049 and the last 2048 sectors of the device. It reports their sum, 4097, as
 * the sectors it processes.
 */
package fileSystems.exFat.formatting

import Common.Block

import FileSystems.BlockDevice.ATADiskBlockDevice

import java.nio.ByteBuffer

class PartitionDataCleaning(device: ATADiskBlockDevice) : ExFatFormattingStep(device)
{
    companion object
    {
        private const val SECTOR_COUNT_TO_CLEAR_AT_START = 256 * 8 + 1L
        private const val SECTOR_COUNT_TO_CLEAR_AT_END = 256 * 8L
        const val SECTOR_COUNT_TO_PROCCESS = SECTOR_COUNT_TO_CLEAR_AT_START + SECTOR_COUNT_TO_CLEAR_AT_END
    }

    override fun Execute()
    {
        WriteZeroes(Block(0L, SECTOR_COUNT_TO_CLEAR_AT_START))
        // The end block starts 2048 sectors before the device's last sector count.
        WriteZeroes(Block(__Device.GetSectorCount() - SECTOR_COUNT_TO_CLEAR_AT_END, SECTOR_COUNT_TO_CLEAR_AT_END))
    }

    private fun WriteZeroes(block: Block)
    {
        // ByteBuffer.allocate returns a zero-filled buffer, so writing it clears the block; with
        // 512-byte sectors, 2049 sectors gives 1,049,088 bytes.
        val buffer = ByteBuffer.allocate((__Device.sectorSize * block.Count()).toInt())
        __Device.write(block.LBA() * __Device.sectorSize, buffer)
    }

    override fun GetSectorCountToProccess(): Long = SECTOR_COUNT_TO_PROCCESS
}
