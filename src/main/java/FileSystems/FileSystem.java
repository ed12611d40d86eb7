package FileSystems;

import Common.Block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FileSystem
{
	protected final ArrayList<Block> __BlockList;

	/**
	 * The LBA of the start of the file system.
	 */
	protected final long __StartSector;

	/**
	 * The count of sectors occupied by the file system.
	 */
	protected final long __SectorCount;	
	
	public FileSystem(long startSector, long sectorCount)
	{
		__StartSector = startSector;
		__SectorCount = sectorCount;
		__BlockList = new ArrayList<>();
	}

        /**
         * Inserts the block keeping the list ordered by LBA.
         */
	public void AddBlock(Block block)
	{
		if (block == null)
			throw new IllegalArgumentException("block");
		
		// A new block goes after all blocks with an equal or lower LBA. For LBAs [5, 9], adding 9
		// inserts at index 2, so equal LBAs keep insertion order.
		int addIndex = 0;

		while ((addIndex < __BlockList.size()) && (Long.compare(__BlockList.get(addIndex).LBA(), block.LBA()) <= 0 ))
		{
			addIndex++;
		}
		__BlockList.add(addIndex, block);
	}

        /**
         * @return An unmodifiable view of the blocks occupied by the file system.
         */
	public Collection<Block> BlockList()
	{
            return Collections.unmodifiableCollection(__BlockList);
	}

        /**
         * @return The count of sectors occupied by the file system.
         */
	public final long SectorCount()
	{
		return __SectorCount;
	}

        /**
         * @return The LBA of the start of the file system.
         */
	public final long StartSector()
	{
		return __StartSector;
	}
}
