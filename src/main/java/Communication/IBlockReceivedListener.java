package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.TransferSource;

/**
 * Receiver of a block read for the client, with the copy buffer that holds its data and the
 * device it was read from.
 */
public interface IBlockReceivedListener {

    void Received(TransferSource source, CopyBuffer buffer, Block block);
}
