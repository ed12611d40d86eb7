/*
 * Writes a fill pattern over an inclusive LBA range of a writable disk on a daemon thread and
 * passes each write's result to a consumer through an LBA-keyed map. run calls Execute, which
 * allocates one copy buffer and fills it according to the fill type. It then loops over chunks no
 * larger than the disk's maximum transfer size, timing each write and caching its result. The
 * consumer drains results with TakeOutResult or TakeOutAllResults; the writer pauses while 1000
 * results are cached and stops itself after 40 seconds without a take-out. On exit it tries to
 * cache an Ok result keyed at EndLba + 1 as an end marker.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;
import DalmeTix.WritableDisk;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Native;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FillEraser extends Thread implements IDiskWorker
{	
	private static final int WRITE_TIMEOUT = 10_000;
	/**
	 * Divisor turning System.nanoTime differences into milliseconds; being a double, the division
	 * is done in floating point before truncation to int.
	 */
	private static final double NANOSECS_IN_MS_DOUBLE = 1_000_000d;
	
	/**
	 * Milliseconds since the last take-out call after which the writer stops itself.
	 */
	private static final int ERASE_TAKEOUT_TIMEOUT = 40_000;
	/**
	 * Cap on cached results: the writer waits while the map holds this many, and TakeOutAllResults
	 * returns at most this many per call.
	 */
	private static final int ERASE_TAKEOUT_MAX_RESULT_COUNT = 1000;
	
	
	//fields
	private final long __StartLba;
	/**
	 * Inclusive last LBA; the constructor rejects end < start, so the range holds at least one
	 * sector.
	 */
	private final long __EndLba;
	private final FillType __Type;
	private final String __Pattern;
	
	private final WritableDisk __Disk;
	
	/**
	 * volatile because Stop may be called from other threads while the writer loop polls it.
	 */
	private volatile boolean __Stopped;
	/**
	 * Keyed by the first LBA of each write; reads and writes of entries synchronize on the map
	 * itself.
	 */
	private final HashMap<Long, DiskResultWithData> __LbaToResultMap;
	/**
	 * nanoTime of the latest take-out call; refreshed by the consumer and read by the writer loop
	 * to detect an idle consumer.
	 */
	private long __LastTakeOutTime;
	

	//constructors
	public FillEraser(WritableDisk disk, long startLba, long endLba, FillType type, String pattern) throws CopyBufferAllocationException
	{
		super("FillEraser");
		if (endLba < startLba) throw new IllegalArgumentException("FillEraser: endLBA < startLBA");
		if (type == null) throw new IllegalArgumentException("type");
		if (disk == null) throw new IllegalArgumentException("disk");
		
		__Disk = disk;
		__StartLba = startLba;
		__EndLba = endLba;
		__Type = type;
		__Pattern = pattern;
		__Stopped = false;
		__LbaToResultMap = new HashMap<>();
		
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY - 1);
	}
	
	
	//private methods
	private void PutResultToCache(final long currentLba, final DiskResultWithData res)
	{
		// Backpressure: sleep in 1 ms steps until the consumer drains the map below the cap,
		// giving up without caching if the worker is stopped.
		while (__LbaToResultMap.size() >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
		{
			if (__Stopped) return;
			Helper.ThreadSleep(1);
		}

		synchronized (__LbaToResultMap) 
		{
			__LbaToResultMap.put(currentLba, res);
		}		
	}
	
	
	private int CalculateSectorCount(final long currentLba)
	{
		// Example: with a 256-sector maximum and EndLba 1000, currentLba 0 gives 256 and
		// currentLba 900 gives 101.
		final long lbaDifference = (__EndLba - currentLba + 1);
		return (int)((lbaDifference < __Disk.MaxReadWriteSectorCount()) ? lbaDifference : __Disk.MaxReadWriteSectorCount());
	}
	
	private int GetOperationTime(final long startTime, final long endTime)
	{
		// Example: 2_500_000 ns becomes 2.5 and truncates to 2 ms.
		return (int)((endTime - startTime) / NANOSECS_IN_MS_DOUBLE);
	}
	
	private void Execute() throws CopyBufferAllocationException, ATADeviceException, IOException
	{
		long currentLba = __StartLba;
		int sectorCount = CalculateSectorCount(currentLba);
		Block block = new Block(currentLba, sectorCount);
				
		__LbaToResultMap.clear();
		// Starts the idle clock so the take-out timeout counts from the start of the erase.
		__LastTakeOutTime = System.nanoTime();

		try ( CopyBuffer buffer = CopyBufferManager.Instance().Allocate(__Disk) )
		{
			// Zeroing first leaves any bytes the fill does not cover at zero.
			buffer.FillWithZeroes();
						
			// Pattern fills only the first chunk's sector count; the LBA-number types stamp the
			// first chunk's LBA once, and only LBANumber and Random are refilled per chunk in the
			// loop.
			switch (__Type)
			{
				case Pattern: Helper.FillByteBufferWithPattern(buffer.Buffer(), __Pattern, block.Count(), __Disk.SectorSize()); break;
				case Random: Native.FillRandomly(buffer.Buffer(), __Disk.MaxReadWriteSectorCount() * __Disk.SectorSize()); break;
				case LBANumber:
				case SecurityErase:
				case NIST:
				case DoD:
				case Gost: Helper.FillByteBufferWithLBANumber(buffer.Buffer(), block.LBA(), (int)block.Count(), __Disk.SectorSize()); break;
				default: throw new UnsupportedOperationException(__Type.toString());
			}
			
			while (currentLba <= __EndLba)
		    {
		    	if (__Stopped) return;
		    	
		    	// With a write-protected source, only a disk on a target channel may be written;
		    	// otherwise Stop, and continue reaches the stopped check, which returns.
		    	if (GPIOMediator.Instance().IsWriteProtectedSource())
		        {
		    		if (!__Disk.Channel().IsTarget()) { Stop(); continue; }
		        }
		    	
		    	if (__Type == FillType.LBANumber) Helper.FillByteBufferWithLBANumberOnly(buffer.Buffer(), currentLba, sectorCount, __Disk.SectorSize());
		    	else if (__Type == FillType.Random) Native.FillRandomly(buffer.Buffer(), __Disk.MaxReadWriteSectorCount() * __Disk.SectorSize());
		    	
		    	if (__Stopped) return;

		        //Emulate busy state on the channel
		        __Disk.Channel().EmulateBusy();
		        final long startTime = System.nanoTime();

		        final DiskResultWithData res = __Disk.Write(buffer, currentLba, sectorCount, WRITE_TIMEOUT);

		        final int operationTime = GetOperationTime(startTime, System.nanoTime());
		        res.SetOperationTime(operationTime);

		        PutResultToCache(currentLba, res);
		        
		        if (__Stopped) return;

		        // After the last chunk currentLba exceeds __EndLba, so the next count is not
		        // positive but the loop ends first.
		        currentLba += sectorCount;
		        sectorCount = CalculateSectorCount(currentLba);

		        //if takeOut timeout then stop
		        final int time = GetOperationTime(__LastTakeOutTime, System.nanoTime());
		        if (time >= ERASE_TAKEOUT_TIMEOUT)
		        {
		            Stop();
		            return;
		        }
		    }
		}
		finally
		{
			// Runs on every exit, including exceptions, so the disk leaves writing mode.
			__Disk.SetWritingMode(false);
			PutResultToCache(__EndLba + 1, DiskResultWithData.Create(DiskResult.Ok, 0));
		}
	}	
	
	
	//implements IDiskWorker
	@Override
	public void run()
	{
		try
		{
			Execute();
		}
		catch (Throwable e)
		{
			AtolaLogger.WriteError(e);
		}
		finally
		{
			// Runs even after a logged failure, and Stop makes IsStopped report the worker
			// finished.
			__Disk.Channel().CancelAbortCurrentOperation();
			Stop();
		}
	}


	@Override
	public void Stop()
	{
		__Stopped = true;
	}


	@Override
	public boolean IsStopped()
	{
		return __Stopped;
	}


	@Override
	public ReadWritable Device()
	{
		return __Disk.GetReadWritable();
	}
	
	
	public DiskResultWithData TakeOutResult(final long lba)
	{
		// Refreshes the idle clock even when no result exists for the LBA.
		__LastTakeOutTime = System.nanoTime();
        synchronized (__LbaToResultMap)
        {
            final DiskResultWithData result = __LbaToResultMap.get(lba);
            // Removing the entry means each result is handed out once; null means it is not yet
            // written or was already taken.
            if (result != null) __LbaToResultMap.remove(lba);
            return result;
        }
	}
	
	
	public DiskResultWithData[] TakeOutAllResults()
	{
		__LastTakeOutTime = System.nanoTime();

        int currentResultCount = 0;
        final ArrayList<DiskResultWithData> result;
        
        synchronized (__LbaToResultMap)
        {
            // Keys are copied to an array so entries can be removed while looping; order follows
            // the HashMap, not LBA order.
            final Object[] lbAdresses = __LbaToResultMap.keySet().toArray();
            result = new ArrayList<>(lbAdresses.length);

            for (final Object lbAddress : lbAdresses)
            {
            	final Long lba = (Long)lbAddress;
                final DiskResultWithData ataRes = __LbaToResultMap.get(lba);
                // Stores the LBA inside the result, since the returned array carries no keys.
                ataRes.SetLongResult(lba);

                result.add(ataRes);

                currentResultCount++;
                __LbaToResultMap.remove(lba);

                // Entries beyond the cap stay cached for the next call.
                if (currentResultCount >= ERASE_TAKEOUT_MAX_RESULT_COUNT) break;
            }
        }

        return Helper.ConvertToArray(result, DiskResultWithData.class);
    }


	public boolean HasResults()
	{
		synchronized (__LbaToResultMap)
		{
			return !__LbaToResultMap.isEmpty();
		}
	}
}
