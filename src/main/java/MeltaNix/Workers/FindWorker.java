/*
 * Searches a disk for a byte pattern, forward or backward from a byte offset, on its own thread.
 * run starts InternalFind once; it moves an offset one byte at a time, keeps a sliding window of
 * pattern-length bytes in a queue, and compares it with the pattern, reversed when searching
 * backward. Bytes come from GetByte, which serves them from a 128 KiB chunk that ReadSectors loads
 * whenever the offset enters a new sector, or from a one-sector cache, and remembers sectors that
 * failed to read. Other threads poll GetState; the search ends on a match, on leaving the disk, or
 * on Stop.
 */
package MeltaNix.Workers;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;

import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Helper;

import MeltaNix.Loggable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class FindWorker extends Thread implements IDiskWorker, Loggable
{
	/**
	 * Bytes per bulk read, e.g. 256 sectors of 512 bytes.
	 */
	private static final int BUFFER_SIZE = 128 * 1024;
	private static final int TIMEOUT = 3000;
	
	
	private final ATADisk __Disk;
	private final int __SectorSize;
	private final long __StartOffset;
	private final boolean __IsNextDirection;
	private final byte[] __Values;
	/**
	 * Window over bytes offset to offset + length - 1: in ascending order when searching forward,
	 * descending when searching backward.
	 */
	private final Queue<Byte> __TemporaryArray = new ArrayDeque<Byte>();
	/**
	 * LBAs whose single-sector read failed; GetByte returns null for them without reading again.
	 */
	private final List<Long> __BadSectors = new ArrayList<Long>();
	
	private volatile boolean __IsStopped;
	/**
	 * A second call to run on this object does nothing.
	 */
	private boolean __IsStarted;
	private long __CurrentLBA;	
	private BlockWithData __SectorsBuffer;
	private BlockWithData __OneSectorBuffer;	
	/**
	 * Stays -1 until a match sets it to the pattern's first byte offset.
	 */
	private long __FindAtOffset = -1;
	
	
	public FindWorker(final ATADisk disk, final long pStartOffset, final boolean pIsNextDirection, final byte[] pValues)
    {
        if (disk == null) throw new IllegalArgumentException("FindWorker: disk == null");
        if (pStartOffset < 0 || pStartOffset > disk.SectorSize() * disk.SectorCount())
        	throw new IllegalArgumentException("startOffset < 0 || startOffset > disk.SectorSize() * disk.SectorCount()");
        if (pValues == null || pValues.length == 0)
        	throw new IllegalArgumentException("FindWorker: pattern == null || pattern.length == 0");
        
        __Disk = disk;
        __SectorSize = disk.SectorSize();
        __StartOffset = pStartOffset;
        __IsNextDirection = pIsNextDirection;
        __Values = pValues;
    }
	

	@Override
	public void Stop()
	{
		__IsStopped = true;
	}


	@Override
	public boolean IsStopped()
	{
		return __IsStopped;
	}


	@Override
	public ReadWritable Device()
	{
		return __Disk;
	}


	@Override
	public void run()
	{
		if (__IsStarted) return;
		
		__IsStarted = true;
		__Disk.CancelAbortCurrentOperation();
		
		InternalFind();
	}


	@Override
	public void AddLogLine(final IntermediateResult result) { }


	@Override
	public void AddLogLine(final IntermediateType type, final int sectorCount) { }


	/**
     * Returns object[] {__CurrentLBA, running, __FindAtOffset (absolute offset of found pattern)}.
     */
	public Object[] GetState()
	{
		return new Object[] {__CurrentLBA, !__IsStopped, __FindAtOffset};
	}


	private void InternalFind()
    {
        long offset = __StartOffset;
        final int valuesLength = __Values.length;

        // Example: sector size 512 and start offset 1300 give LBA 2. Because it is preset, a bulk
        // read happens only once the offset moves into a different sector; until then GetByte
        // reads single sectors.
        __CurrentLBA = __StartOffset / __SectorSize;

        // Backs off so a match overlapping the start can be found. Example with pattern length 4
        // and start 1000: forward begins at 998, backward at 996; a start of 2 begins at 0 in
        // either direction.
        if (__IsNextDirection && offset > (valuesLength - 2)) offset -= (valuesLength - 2);
        else if (!__IsNextDirection && offset > valuesLength) offset -= valuesLength;
        else offset = 0;
        
        while (!IsStopped())
        {
        	// The search ends without a match once the offset leaves the range from 0 to the
        	// disk's byte size.
        	if (offset < 0 || (offset >= __Disk.SectorCount() * __SectorSize))
            {
                Stop();
                return;
            }

        	final long lba = offset / __Disk.SectorSize();

            if (lba != __CurrentLBA)
            {
                __CurrentLBA = lba;
                ReadSectors();
            }

            // Full window: drop the oldest byte and add the one just entering. If it cannot be
            // read, the window stays short and is rebuilt from scratch next iteration.
            if (__TemporaryArray.size() == valuesLength)
            {
                __TemporaryArray.poll();

                final Byte b = GetByte(__IsNextDirection ? (offset + valuesLength - 1) : offset);
                if (b != null)__TemporaryArray.offer(b);
            }
            else FillTemporaryArray(offset, valuesLength);

            boolean success = false;
            // A short window, caused by an unreadable byte, never matches.
            if (__TemporaryArray.size() == valuesLength)
            {
                success = true;

                int i = 0;
                for (final Byte b : __TemporaryArray)
                {
                    if (__IsNextDirection)
                    {
                        if (__Values[i] != b) { success = false; break; }
                    }
                    else
                    {
                        if (__Values[valuesLength - 1 - i] != b) { success = false; break; }
                    }

                    i++;
                }
            }

            if (success)
            {
                // The window's lowest byte is at offset in both directions, so this is where the
                // pattern starts.
                __FindAtOffset = offset;
                Stop();
                break;
            }

            if (__IsNextDirection) offset++;
            else offset--;
        }
    }


    //TODO: пересмотреть выброс исключения и проверку куска
    private void ReadSectors()
    {
        // Any exception drops the chunk, leaving GetByte to use single-sector reads.
        try
        {
            if (__SectorsBuffer == null || !__SectorsBuffer.Includes(new Block(__CurrentLBA, 1)))
            {
                int lbCount = BUFFER_SIZE / __SectorSize;

                // Backward, the chunk starts lbCount sectors before the current LBA, e.g. LBA 1000
                // with 256 sectors reads from 744, clamped at 0.
                long startLba = __IsNextDirection ? __CurrentLBA : (__CurrentLBA - lbCount);
                if (startLba < 0) startLba = 0;

                // Each failure quarters the count while the device is attached: 256, 64, 16, 4, 1,
                // then 0 ends the loop and keeps the previous chunk.
                while (lbCount > 0)
                {
                    try (final CopyBuffer result = __Disk.ReadSectors(startLba, lbCount, IOMode.DMA, TIMEOUT))
                    {
	                    if (result.DiskResult() == DiskResult.Ok)
	                    {
	                        __SectorsBuffer = new BlockWithData(startLba, lbCount, Helper.GetBytesFromByteBuffer(result.Buffer(), (lbCount * __SectorSize)));
	                        return;
	                    }

	                    // Read failed: retry with fewer sectors while the device is still attached.
	                    if (__Disk.Channel().IsDeviceAttached()) lbCount = lbCount / 4;
	                    else
	                    {
	                        Stop();
	                        return;
	                    }
                    } 
                }
            }
        }
        catch (Exception e) { ClearSectorsBuffer(); }
    }


	private void ClearSectorsBuffer()
	{
		__SectorsBuffer = null;
	}


	private void FillTemporaryArray(final long offset, final int length)
    {
        Byte b;
        // Stops at the first unreadable byte, so the window can end up short.
        __TemporaryArray.clear();

        if (__IsNextDirection)
        {
            for (int i = 0; i < length; i++)
            {
                b = GetByte(offset + i);
                if (b == null) return;

                __TemporaryArray.offer(b);
            }
        }
        else
        {
            // Offered from highest to lowest offset, matching the reversed comparison in
            // InternalFind.
            for (int i = (length - 1); i >= 0; i--)
            {
                b = GetByte(offset + i);
                if (b == null) break;

                __TemporaryArray.offer(b);
            }
        }
    }


    //TODO: пересмотреть выброс исключения и проверку куска
	private Byte GetByte(final long offset)
    {	
        try
        {
        	final long lba = offset / __SectorSize;

            // Lookup order: chunk, then one-sector cache, then the bad-sector list, then a fresh
            // single-sector read.
            if (__SectorsBuffer == null || !__SectorsBuffer.Includes(new Block(lba, 1)))
            {
                if (__OneSectorBuffer != null && __OneSectorBuffer.Includes(new Block(lba, 1)))
                {
                    return __OneSectorBuffer.GetData()[(int)(offset % __SectorSize)];
                }

                if (__BadSectors.contains(lba)) return null;

                try (final CopyBuffer result = __Disk.ReadSectors(lba, 1, IOMode.DMA, TIMEOUT))
                {
	                if (result.DiskResult() == DiskResult.Ok)
	                {
	                    __OneSectorBuffer = new BlockWithData(lba, 1, Helper.GetBytesFromByteBuffer(result.Buffer(), __SectorSize));
	                    return __OneSectorBuffer.GetData()[(int)(offset % __SectorSize)];
	                }
	                
	                __BadSectors.add(lba);
	                return null;
                }
            }

            // Example: chunk at LBA 100, sector size 512, offset 51300 gives index 51300 - 51200 =
            // 100.
            final long offsetInBuffer = offset - (__SectorsBuffer.LBA() * __SectorSize);
            return __SectorsBuffer.GetData()[(int)offsetInBuffer];
        }
        catch (Exception e) { return null; }
    }
}
