/*
 * Reads a block through the port, takes its disk result, then frees the read buffer before
 * returning that result.
 */
package ralmeLor.checks

import Common.Block
import Common.Enums.DiskResult
import ralmeLor.common.IPort

internal object ReadOperation : (IPort, Block) -> DiskResult {
    override fun invoke(portToRead: IPort, block:Block): DiskResult
    {
        return portToRead.ReadSectors(block).let {
            val diskResult = it.DiskResult()
            portToRead.FreeBuffer(it)
            diskResult
        }
    }
}
