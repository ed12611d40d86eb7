/*
 * Base class for searchers that scan a block of sector data and add their matches to the shared
 * deque.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Block;
import Common.Regex.HyperscanException;

import java.nio.ByteBuffer;

abstract class ArtifactsSearcher {

    protected final int __SectorSize;

    protected ArtifactsSearcher(int sectorSize) {
        __SectorSize = sectorSize;
    }

    abstract void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque deque) throws HyperscanException;
}
