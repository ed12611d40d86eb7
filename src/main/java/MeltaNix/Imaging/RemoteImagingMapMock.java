/*
 * Tracks which parts of a fixed LBA range count as copied and answers where the next uncopied
 * block lies, going forward or backward from a cursor. The searches read the copied-range list as
 * ascending by LBA and non-overlapping. Each answer passes through Block.Intersect with the map
 * range, and BlockProcessed treats a null result from that call as "no overlap".
 */
package MeltaNix.Imaging;

import Common.Block;

import java.util.ArrayList;

class RemoteImagingMapMock {
    private final Block __MapRange;
    private final ArrayList<Block> __CopiedRanges = new ArrayList<>();

    public RemoteImagingMapMock(Block mapRange) {
        if (mapRange == null) {
            throw new IllegalArgumentException("mapRange");
        }

        __MapRange = mapRange;
    }

    private Block CheckMapBoundaries(Block findedBlock) {
        return Block.Intersect(__MapRange, findedBlock);
    }


    /**
     * Example with copied ranges [10..19] and [30..39]. Cursor LBA 20, count 16 gives [20..29],
     * cut short at the next copied range. Cursor LBA 12 starts at max(12, 20) = 20, skipping the
     * copied part. A cursor past 39 starts at max(40, cursor LBA) and keeps the cursor's count.
     */
    public Block FindForwardBlock(Block currentBlock) {
        Block findedBlock = null;

        if (!__CopiedRanges.isEmpty()) {
            for (int i = 0; i < __CopiedRanges.size(); i++) {
                final Block range = __CopiedRanges.get(i);

                if (range.LBA() <= currentBlock.LBA()) {
                    continue;
                }

                final long newLba;

                if (i > 0) {
                    final Block prevRange = __CopiedRanges.get(i - 1);
                    newLba = Math.max(currentBlock.LBA(), prevRange.NextAfterLastLBA());
                } else {
                    newLba = currentBlock.LBA();
                }

                final long newLbCount = Math.min(range.LBA() - newLba, currentBlock.Count());

                findedBlock = new Block(newLba, newLbCount);
                break;
            }


            if (findedBlock == null) {
                final Block lastRange = __CopiedRanges.get(__CopiedRanges.size() - 1);
                findedBlock = new Block(Math.max(lastRange.NextAfterLastLBA(), currentBlock.LBA()), currentBlock.Count());
            }

        } else {
            // Nothing has been copied yet, so the cursor itself is the candidate.
            findedBlock = currentBlock;
        }

        return CheckMapBoundaries(findedBlock);
    }

    /**
     * Returns a block that ends at the adjusted cursor LBA, or just below the copied range above
     * it. Example with [10..19] and [30..39] copied: adjusted cursor 50, count 8 gives [43..50].
     * Adjusted cursor 35, count 8 ends at min(29, 35) = 29 and starts at max(20, 22) = 22, giving
     * [22..29].
     */
    public Block FindBackwardBlock(Block intervalBlock) {
        final Block currentBlock = FixOutOfRangeIfNeeded(intervalBlock);
        Block foundBlock = null;

        if (!__CopiedRanges.isEmpty()) {
            for (int i = __CopiedRanges.size() - 1; i >= 0; i--) {
                final Block range = __CopiedRanges.get(i);

                if (range.LastLBA() >= currentBlock.LBA()) {
                    continue;
                }

                final long newLastLba;

                if (i < __CopiedRanges.size() - 1) {
                    final Block nextRange = __CopiedRanges.get(i + 1);
                    newLastLba = Math.min(nextRange.LBA() - 1, currentBlock.LBA());
                } else {
                    newLastLba = currentBlock.LBA();
                }

                final long newLba = Math.max(range.NextAfterLastLBA(), newLastLba - currentBlock.Count() + 1);


                foundBlock = new Block(newLba,
                        newLastLba - newLba + 1);
                break;
            }


            // No copied range lies below the cursor. The block ends just below the first copied
            // range, or at the cursor if that is lower. A start below the map, for example -2 from
            // cursor 5 with count 8, is left to the boundary check.
            if (foundBlock == null) {
                final Block firstRange = __CopiedRanges.get(0);
                final long newLastLba = Math.min(currentBlock.LBA(), firstRange.LBA() - 1);
                foundBlock = new Block(newLastLba - currentBlock.Count() + 1, currentBlock.Count());
            }

        } else {
            foundBlock = new Block(currentBlock.LBA() - currentBlock.Count() + 1, currentBlock.Count());
        }

        return CheckMapBoundaries(foundBlock);
    }

    /**
     * Moves the cursor back one sector, so LBA 100 becomes 99. A cursor beyond the map is pulled
     * back to the map's last LBA instead: 250 with last LBA 199 becomes 199.
     */
    private Block FixOutOfRangeIfNeeded(Block intervalBlock) {
        Block result = new Block(intervalBlock.LBA() - 1, intervalBlock.Count());

        final long outOfRangeInterval = intervalBlock.LBA() - __MapRange.LastLBA();

        if (outOfRangeInterval > 0) {
            result = new Block(intervalBlock.LBA() - outOfRangeInterval, intervalBlock.Count());
        }
        return result;
    }

    public void BlockProcessed(Block block) {
        final Block blockToFill = Block.Intersect(__MapRange, block);

        if (blockToFill == null) {
            throw new IllegalArgumentException("block does not intersect MapRange");
        }

        // The whole block goes into the list, not only its part inside the map. Merging runs only
        // when the insert returns an index other than -1.
        final int index = Block.InsertInSortedList(__CopiedRanges, block);

        if (index != -1) {
            Block.MergeBlockInCollection(__CopiedRanges, index);
        }
    }


    /**
     * Needs at least one recorded range; an empty list throws IndexOutOfBoundsException.
     */
    public long HighestImagedLbaInclusive() {
        return __CopiedRanges.get(__CopiedRanges.size() - 1).LastLBA();
    }
}
