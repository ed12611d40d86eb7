/*
 * Hashes the disk one sector segment at a time, handing each segment's checksum to another thread.
 * Both hand-off queues hold a single item, so the caller and this thread move in lockstep. The
 * segment taken from the context is queued in the constructor. After that, run takes a segment,
 * hashes it, puts the checksum, then resets the first calculator and waits for the next segment
 * from AddSegmentToVerify. Stop marks the worker terminated and queues a dummy segment so a
 * blocked take returns.
 */
package MeltaNix.Workers;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.DiskResult;
import Common.Pair;

import MeltaNix.VerifyIntermediateResult;

import Hashing.CalculateHashContext;
import Hashing.Calculators.ChecksumCalculator;

import java.util.concurrent.ArrayBlockingQueue;

public class VerifySegmentedHashWorker extends CalculateHashWorker
{
    private ArrayBlockingQueue<Pair<Long, Long>> __SegmentToCalculate;
    private ArrayBlockingQueue<String> __VerifyingSegmentChecksum;
    private boolean __IsTerminated = false;
    
    public VerifySegmentedHashWorker(ATADisk disk, CalculateHashContext contexts)
    {
        super(disk, contexts);
        setName("VerifySegmentedHashWorker - " + contexts.Indexes()[0]);

        // Capacity one: AddSegmentToVerify blocks until run has taken the previous segment.
        __SegmentToCalculate = new ArrayBlockingQueue<>(1);
        __VerifyingSegmentChecksum = new ArrayBlockingQueue<>(1);
        
        try
        {
            // The queue is empty at this point, so this put does not block.
            __SegmentToCalculate.put(new Pair<>(contexts.StartSector(), contexts.EndSector()));
        }
        catch (InterruptedException ex) 
        {
            AtolaLogger.Write(ex);
        }
    }

    @Override
    protected IntermediateResult CreateResult(IntermediateType type, long lba, int lbCount)
    {
        return new VerifyIntermediateResult(type, lba, lbCount);
    }

    @Override
    protected IntermediateResult CreateResult(IntermediateType type, DiskResult diskResult, long lba, int lbCount, ATAStatus status)
    {
        return new VerifyIntermediateResult(type, diskResult, lba, lbCount, status);
    }

    @Override
    public void run()
    {
        StartCalculators();

        try
        {
            // Only the first calculator is used; without one, run throws.
            if (ChecksumCalculators().size() < 1)
            {
                throw new IllegalArgumentException("__ChecksumCalculators.size() < 1");
            }
            
            ChecksumCalculator currentCalculator = ChecksumCalculators().get(0);
                        
            while (!__IsTerminated)
            {
                Pair<Long, Long> segment = __SegmentToCalculate.take();
                
                if (__IsTerminated)
                {
                    break;
                }

                // The bounds are inclusive, so segment (100, 199) covers 100 sectors, and the
                // block count is the smaller of __MaxReadBlockCount and 100.
                long sectorsLeft = segment.GetSecond() - segment.GetFirst() + 1;

                StartProcess(segment.GetFirst(), sectorsLeft, Math.min(__MaxReadBlockCount, sectorsLeft));

                if (__IsTerminated)
                {
                    break;
                }
                
                // A stopped pass puts no checksum, so the caller's GetVerifyingSegmentChecksum
                // keeps waiting.
                if (!IsStopped())
                {
                    __VerifyingSegmentChecksum.put(currentCalculator.GetChecksum());
                }
                
                ContinueProcess();
                
                // The calculator is reset so the next segment's checksum does not include this
                // one.
                currentCalculator.Reset();
            }
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.Write(ex);
        }

        Finish();
    }

    @Override
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount)
    {
        // Results of this type are dropped and never reach the cache.
        if (intermediateResult.Type() == IntermediateType.HashingStoppedOnFirstBad)
        {
            return;
        }
        
        super.PutResultToCache(intermediateResult, lbCount);
    }

    @Override
    public void Stop()
    {
        __IsTerminated = true;

        // The dummy (0, 0) segment wakes run if it is blocked in take; run then sees
        // __IsTerminated and leaves.
        if (__SegmentToCalculate.size() <= 0)
        {
            __SegmentToCalculate.add(new Pair<>(0L, 0L));
        }

        __VerifyingSegmentChecksum.clear();

        StopProcess();
    }
    
    @Override
    public void AddLogLine(IntermediateResult logLine)
    {
        super.AddLogLine(new VerifyIntermediateResult(logLine));
    }
    
    /**
     * Blocks while a segment is still waiting to be taken.
     */
    public void AddSegmentToVerify(long startLba, long endLba)
    {
        try
        {
            __SegmentToCalculate.put(new Pair<>(startLba, endLba));
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.Write(ex);
        }
    }
    
    /**
     * Blocks until run puts a checksum; on interrupt it returns the exception's message instead.
     */
    public String GetVerifyingSegmentChecksum()
    {
        try
        {
            return __VerifyingSegmentChecksum.take();
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.Write(ex);
            return ex.getMessage();
        }
    }
}
