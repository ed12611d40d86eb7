/*
 * Writes blocks to the disk on its own thread and records one result per write.
 * PutBlockToWriteCache feeds a two-slot queue and blocks while the queue is full. run polls that
 * queue, writes each block, and stores the result for TakeOutAllResults to drain. The first write
 * that does not end in DiskResult.Ok stops the worker and drops any queued blocks.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockWithData;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class WriteWorker extends Thread implements IDiskWorker
{
    private static final int WRITE_CACHE_MAX_CAPACITY = 2;
    
    private final ArrayBlockingQueue<BlockWithData> __WritingQueue;
    private final ArrayList<DiskResultWithData> __Results;
    private final Object __ResultsMonitor;
    private volatile boolean __Stopped;
    private final ATADisk __Disk;
    
    public WriteWorker(ATADisk disk)
    {
        // getId here is this thread object's own id.
        setName("WriteWorker "+ getId());
        __WritingQueue = new ArrayBlockingQueue<>(WRITE_CACHE_MAX_CAPACITY);
        __Results = new ArrayList<>();
        __Disk = disk;
        __ResultsMonitor = new Object();
    }
    
    /**
     * Polls every 1 ms; returns null once stopped with nothing queued, which ends run.
     */
    private BlockWithData GetBlockFromWritingQueue()
    {
        while (__WritingQueue.isEmpty())
        {
            if (__Stopped)
            {
                break;
            }
            
            Helper.ThreadSleep(1);
        }
        
        return __WritingQueue.poll();
    }
    
    /**
     * Returns every result in write order and empties the list; the array is empty when nothing
     * has been written.
     */
    public DiskResultWithData[] TakeOutAllResults()
    {
        DiskResultWithData[] resultsArray;
        
        synchronized (__ResultsMonitor)
        {
            resultsArray = new DiskResultWithData[__Results.size()];
            __Results.toArray(resultsArray);
            __Results.clear();
        }
        
        return resultsArray;
    }
    
    public void PutBlockToWriteCache(BlockWithData blockWithData)
    {
        // Blocks offered after a stop are dropped.
        if (__Stopped)
        {
            return;
        }
        
        try
        {
            __WritingQueue.put(blockWithData);
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
    
    @Override
    public void run()
    {
        while (!__Stopped)
        {
            BlockWithData currentBlock = GetBlockFromWritingQueue();
            
            if (currentBlock == null)
            {
                return;
            }

            DiskResultWithData result = null;
            
            try
            {
                result = __Disk.WriteSectors(currentBlock.GetData(), currentBlock.LBA(), (int)currentBlock.Count());
                // The block's starting LBA is stored in the result alongside the write outcome.
                result.SetLongResult(currentBlock.LBA());
            }
            catch (ATADeviceException ex)
            {
                AtolaLogger.Write(ex);
                // A device exception becomes a result like any other, so the caller still sees one
                // entry for this block.
                result = new DiskResultWithData(ex);
            }
            
            synchronized (__ResultsMonitor)
            {
                __Results.add(result);
            }
                
            if (result.DiskResult().equals(DiskResult.Ok) == false)
            {
                // A failed write ends the loop, and emptying the queue releases a producer blocked
                // in put.
                __Stopped = true;

                if (!__WritingQueue.isEmpty())
                {
                    __WritingQueue.poll();
                }

                __WritingQueue.clear();
            }
        }
    }

    @Override
    public void Stop()
    {
        __Stopped = true;
        
        // Emptying the queue unblocks any producer waiting in PutBlockToWriteCache.
        if (!__WritingQueue.isEmpty())
        {
            __WritingQueue.poll();
        }
        
        __WritingQueue.clear();
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }

    @Override
    public ReadWritable Device()
    {
        return __Disk;
    }    
}
