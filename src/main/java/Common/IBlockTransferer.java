package Common;

import Common.Buffers.CopyBuffer;

/**
 * Receiver of a read block together with the buffer that holds its data and the device it came
 * from; used by CopyBufferCompressor to hand buffers on after compression.
 */
public interface IBlockTransferer
{
    void Transfer(TransferSource source, CopyBuffer buffer, Block block);
}
