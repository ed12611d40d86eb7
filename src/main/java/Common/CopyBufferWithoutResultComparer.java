package Common;

import Common.Buffers.CopyBuffer;

/**
 * Compares a read buffer with a reference buffer that carries no read result, such as the
 * fill/erase buffer a block was written from: only the bytes of the sectors are compared, sector
 * i of one with sector i of the other, and the buffers' results are not looked at. The caller
 * checks the read result itself.
 */
public class CopyBufferWithoutResultComparer
{
    public BlockComparisonResult Compare(CopyBuffer buffer, CopyBuffer reference, Block block, int sectorSize)
    {
        return CopyBufferComparer.CompareSectors(buffer, reference, block, sectorSize);
    }
}
