package Common

import Common.Buffers.CopyBuffer
import Common.Enums.DiskResult

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The sector comparison the compare worker and the erase check rest on: mismatching sectors come
 * back as runs in LBA order, so the first run starts at the first differing LBA.
 */
class CopyBufferComparerTest {
    private fun readBuffer(sectors: Int, result: DiskResult = DiskResult.Ok) = CopyBuffer(sectors * 512).also {
        it.SetResultAndSize(DiskResultWithData(result, sectors * 512), sectors * 512)
    }

    @Test
    fun differingSectorsComeBackAsRunsFromTheFirstDifferingLba() {
        val source = readBuffer(8)
        val target = readBuffer(8)
        for (offset in intArrayOf(3 * 512 + 7, 4 * 512, 7 * 512 + 511)) {
            target.Fill(offset, 1, 1)
        }

        val result = CopyBufferComparer().Compare(source, target, Block(100, 8), 512)

        assertEquals(listOf(Block(103, 2), Block(107, 1)), result.UnmatchedBlocks().toList())
    }

    @Test
    fun aBlockThatWasNotReadMatchesNowhere() {
        val result = CopyBufferComparer().Compare(readBuffer(8), readBuffer(8, DiskResult.Timeout), Block(100, 8), 512)

        assertEquals(listOf(Block(100, 8)), result.UnmatchedBlocks().toList())
    }

    @Test
    fun anLbaPatternIsCheckedAgainstEachSectorsOwnNumber() {
        val disk = readBuffer(4)
        Helper.FillByteBufferWithLBANumber(disk.Buffer(), 20, 4, 512)
        disk.Fill(2 * 512, 1, '9'.code.toByte())

        val result = CopyBufferComparer().CompareBlockWithPattern(disk, CopyBuffer(512), true, Block(20, 4), 512)

        assertEquals(listOf(Block(22, 1)), result.UnmatchedBlocks().toList())
    }
}
