/*
 * Immutable pairing of a disk block with the result of an operation on it. The constructor rejects
 * a null result or block, so neither getter returns null.
 */
package Threading;

import Common.Block;

public class BlockWithResult
{
    private final Block __Block;
    private final DiskOperationResult __Result;

    /* Constructors */

    public BlockWithResult(Block block, DiskOperationResult result)
    {
        if (result == null)
            throw new IllegalArgumentException("result");

        if (block == null)
            throw new IllegalArgumentException("block");

        __Block = block;
        __Result = result;
    }

    /* Methods */

    public Block Block()
    {
        return __Block;
    }

    public DiskOperationResult Result()
    {
        return __Result;
    }
}
