/*
 * Compares a sector range of a source disk against target disks, or against a fill pattern or each
 * sector's LBA. Reading runs on the worker thread and comparing runs on one ComparingThread per
 * target. StartReading reads chunks asynchronously through PerformNextReading, hands each target
 * buffer to its thread's multimap, then publishes the source buffer in a shared block-keyed map
 * that comparers poll. Failed chunks are reread and recompared in 256-sector, then one-sector
 * pieces, split identically on both sides so block keys match. Findings accumulate as four-long
 * rows with per-disk sector counts, drained by TakeOutAllResults; the volatile stop flag ends
 * every loop.
 */
package MeltaNix.Workers;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockComparisonResult;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteBitmap;
import Common.CopyBufferComparer;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;

import MeltaNix.Loggable;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Compares one or more target disks with a source disk, or the source disk with a pattern.
 */
public class CompareWorker extends Thread implements IDiskWorker, Loggable{

    /**
     * Compares buffers for one disk index block by block, over the same range and chunk sizes that
     * StartReading reads, so each Block key it looks up is one the reader also produces. Index 0
     * means pattern mode; indices 1 and up are targets, with thread i-1 serving disk i. Read
     * failures drill down through DetailedComparing, and findings go through AddResults.
     */
    protected class ComparingThread extends Thread {
        
        /**
         * Returns zero or more rows of four longs for one block. A source read failure gives one
         * row [0, first, last, 1] for the whole block, and a target failure gives [targetIndex,
         * first, last, 1]. Otherwise there is one flag-0 row per unmatched run: a mismatch at
         * sectors 10..12 gives [targetIndex, 10, 12, 0]. An empty list means the block matched.
         */
        private ArrayList<Long> CompareBlockOfSectors(long startSector, long lbCount){        
            ArrayList<Long> result=new ArrayList<>();        
            CopyBuffer sourceCopyBuffer=null;
            CopyBuffer targetCopyBuffer=null;

            Block comparedBlock=new Block(startSector, (int)lbCount);

            try{
                // Polls until the reader publishes the source buffer for exactly this block, or
                // the worker stops; the buffer stays in the map so other targets' threads can also
                // use it.
                while((sourceCopyBuffer=TakeSourceBuffer(comparedBlock))==null && !__Stopped){
                    Helper.ThreadSleep(1);
                }                

                // The target list is read only once. This works because PerformNextReading puts
                // every target buffer before it publishes the source buffer, so when the loop
                // above exits with a source buffer, the target buffer is already here.
                List<CopyBuffer> buffers=__Buffers.get(comparedBlock);

                if(!buffers.isEmpty()){
                    targetCopyBuffer=buffers.get(0);
                    // The multimap can hold several buffers under one key; only the one taken here
                    // is removed.
                    __Buffers.remove(comparedBlock, targetCopyBuffer);
                }

                while(targetCopyBuffer==null && !__Stopped){
                    Helper.ThreadSleep(1);
                }

                // The source is checked first and reported under index 0, so a block that is bad
                // on both sides is attributed to the source.
                if(sourceCopyBuffer==null || sourceCopyBuffer.Result()==null || !sourceCopyBuffer.Result().DiskResult().equals(DiskResult.Ok)){
                    result.add(0L);
                    result.add(startSector);                    
                    result.add(startSector+lbCount-1);                    
                    result.add(1L);
                    return result;
                }

                if(targetCopyBuffer==null || targetCopyBuffer.Result()==null || !targetCopyBuffer.Result().DiskResult().equals(DiskResult.Ok)){                
                    result.add(__TargetIndex);
                    result.add(startSector);
                    result.add(startSector+lbCount-1);
                    result.add(1L);
                    return result;
                }

                // Both buffers are compared in source-sector units; Read scaled the target's LBAs
                // so its buffer covers the same bytes as the source block.
                BlockComparisonResult comparisonResult=__BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, comparedBlock, __SourceSectorSize);
                 
                for(Block block:comparisonResult.UnmatchedBlocks()){
                    result.add(__TargetIndex);
                    result.add(block.LBA());
                    result.add(block.LBA()+block.Count()-1);
                    result.add(0L);
                }       
            }
            finally{
                // Runs on every exit, including the early returns. FreeSourceBuffer ignores a null
                // buffer, while the target buffer goes straight back to CopyBufferManager because
                // only this thread holds it.
                FreeSourceBuffer(comparedBlock, sourceCopyBuffer);
                if(targetCopyBuffer!=null){
                    CopyBufferManager.Instance().Free(targetCopyBuffer);
                }
            }

            return result;
        }

        /**
         * Pattern-mode counterpart of CompareBlockOfSectors. Every row carries disk index 0, with
         * flag 1 for an unreadable block. Flag 0 marks each run that differs from the pattern
         * buffer or, when LBA comparing, from the sector's LBA.
         */
        private ArrayList<Long> CompareBlockWithPattern(long startSector, long lbCount){
            ArrayList<Long> result=new ArrayList<>();        
            CopyBuffer diskBuffer=null;

            Block comparedBlock=new Block(startSector, (int)lbCount);

            try{
                while((diskBuffer=TakeSourceBuffer(comparedBlock))==null && !__Stopped){
                    Helper.ThreadSleep(1);
                }  

                if(diskBuffer==null || diskBuffer.Result()==null || !diskBuffer.Result().DiskResult().equals(DiskResult.Ok)){                
                    result.add(0L);
                    result.add(startSector);
                    result.add(startSector+lbCount-1);
                    result.add(1L);
                    return result;
                }

                BlockComparisonResult comparisonResult=__BlockComparer.CompareBlockWithPattern(diskBuffer,__PatternBuffer, __IsLBAPatternComparing, comparedBlock, __SourceSectorSize);
                
                for(Block block:comparisonResult.UnmatchedBlocks()){
                    result.add(0L);
                    result.add(block.LBA());
                    result.add(block.LBA()+block.Count()-1);
                    result.add(0L);
                }       
            }
            finally{
                // If the wait ended because of a stop, the buffer is looked up once more so that a
                // buffer published late still gets freed and unmapped.
                if(diskBuffer==null){
                    diskBuffer=TakeSourceBuffer(comparedBlock);               
                }
                FreeSourceBuffer(comparedBlock,diskBuffer);
            }

            return result;
        }

        /**
         * Rechecks a block that reported a read error in smaller pieces: blocks over 256 sectors
         * split into 256-sector pieces, anything else into single sectors. For 600 sectors
         * starting at 1000, the pieces are 1000+256, 1256+256 and 1512+88. If 1512+88 fails again,
         * it is redone as 88 single sectors. The sizes match DetailedReading's, so source buffer
         * keys line up.
         */
        private void DetailedComparing(long startSector, long lbCount){
            long remainder=lbCount;
            long newStartSector=startSector;
            
            lbCount=(remainder>SMALL_BLOCK_SIZE)?SMALL_BLOCK_SIZE:1;

            while(remainder>0 && !__Stopped){
                ArrayList<Long> results=__IsPatternComparing?CompareBlockWithPattern(newStartSector, lbCount):CompareBlockOfSectors(newStartSector, lbCount);

                // Only a read-error row carries flag 1, and it is always alone in its list; a
                // single-sector error cannot be split further, so it falls to the branches below.
                if(results.size()==4 && results.get(3)==1 && lbCount>1){
                    DetailedComparing(newStartSector, lbCount);

                    if(__Stopped){
                        return;
                    }
                }
                else if(!results.isEmpty() && results.get(0)==0){
                     if(__IsPatternComparing && !AddResults(results,lbCount,(int)__TargetIndex)){
                        return;
                    }
                }
                else if(!AddResults(results,lbCount,(int)__TargetIndex)){
                    return;
                }
                
                // The last piece shrinks to whatever is left, so 300 sectors go as 256 then 44.
                remainder-=lbCount;
                newStartSector+=lbCount;

                if(remainder<lbCount){
                    lbCount=remainder;
                }
            }
        }

        /**
         * The constructor of the ComparingThread.
         *
         * @param targetIndex The index of the target ATADisk(src = 0, targets = 1, 2...), that this instance compares.
         */
        public ComparingThread(int targetIndex){
            // Replaces the worker's shared log list, not a field of this thread; until run
            // constructs the first ComparingThread the list is null, which TakeOutAllResults
            // handles.
            __Results=new ArrayList<>();

            __TargetIndex=targetIndex;            
            // Synchronized because the reader thread puts buffers while this thread takes and
            // removes them.
            __Buffers=Multimaps.synchronizedListMultimap(ArrayListMultimap.<Block, CopyBuffer>create());

            setName("ComparingThread");

            if(__IsPatternComparing){                
                // The buffer is one sector long. A fixed pattern is written into it once here; LBA
                // comparing leaves it unfilled.
                __PatternBuffer=new CopyBuffer(__SourceSectorSize);
                
                if(!__IsLBAPatternComparing){
                    Helper.FillByteBufferWithPattern(__PatternBuffer.Buffer(), __Pattern, 1, __SourceSectorSize);
                }
            }
        }

        /**
         * Walks the whole range in chunks of the source's maximum read size, the same chunking
         * StartReading uses. Read errors at this level always go to DetailedComparing, even for a
         * one-sector chunk, where the same rules then report or drop them.
         */
        public void run(){             
            long newStartSector = __StartSector;
            // The range is inclusive, so start 0 and end 999 give 1000 sectors; with at most 256
            // per read, the chunks are 256, 256, 256 and 232.
            long remainder = (__EndSector - __StartSector) + 1;            
            long lbCount = remainder < __MaxSectorCount ? remainder : __MaxSectorCount;

            while (remainder > 0 && !__Stopped){                 
                ArrayList<Long> results = __IsPatternComparing?CompareBlockWithPattern(newStartSector, lbCount):CompareBlockOfSectors(newStartSector, lbCount);

                // The flag is checked right after comparing because a wait cut short by a stop
                // returns an error row that must not be recorded.
                if(__Stopped){
                    return;
                }

                if(results.size()==4 && results.get(3)==1){
                    DetailedComparing(newStartSector, lbCount);

                    if(__Stopped){
                        return;
                    }
                }
                else if(!results.isEmpty() && results.get(0)==0){
                    if(__IsPatternComparing && !AddResults(results,lbCount,(int)__TargetIndex)){
                        return;
                    }
                }
                else if(!AddResults(results,lbCount,(int)__TargetIndex)){
                    return;
                }

                remainder = remainder-lbCount;
                newStartSector += lbCount;

                if(remainder < lbCount){
                    lbCount = remainder;
                }
            }
        }

        /**
         * Called from the reader thread in PerformNextReading; the buffer waits here until
         * CompareBlockOfSectors takes it.
         */
        private void PutBuffer(CopyBuffer buffer, Block sectors){
            __Buffers.put(sectors, buffer);
        }

        private final CopyBufferComparer __BlockComparer=new CopyBufferComparer();
        /**
         * Target buffers from the reader, keyed by the block they cover.
         */
        private final ListMultimap<Block, CopyBuffer> __Buffers;
        private CopyBuffer __PatternBuffer;
        /**
         * The disk index this thread reports under and counts sectors for; 0 in pattern mode.
         */
        private final long __TargetIndex;    
    }    
    
    /**
     * Used by both DetailedReading and DetailedComparing, which is what keeps their block keys
     * equal.
     */
    private final long SMALL_BLOCK_SIZE=256;
    private final int MAX_RESULTS_COUNT=10000;    
    
    /**
     * Back-pressure: blocks, sleeping between checks, while 10000 or more longs (2500 rows) await
     * TakeOutAllResults. It returns false only when the worker stops, which callers take as the
     * signal to quit.
     */
    boolean CheckMaxResultsCount(){
        while(__ComparisonResults.size()>=MAX_RESULTS_COUNT){
            if(__Stopped){
                return false;
            }
            Helper.ThreadSleep(10);
        }      
        
        return true;
    }
    
    /**
     * Set while a TimeoutRecoverySystem is handling a source timeout; TakeOutAllResults reports it
     * as the second element of its error array.
     */
    private boolean __TimeoutRecoverySystemProcess = false;
    private final int RECOVERY_TIMEOUT = 10000;
    
    /**
     * Appends a block's rows and adds lbCount to diskIndex's compared-sector count in one
     * synchronized step, so TakeOutAllResults never sees rows without their count. An empty list
     * still adds the sectors, which is how a matching block gets counted.
     */
    private boolean AddResults(ArrayList<Long> results,long lbCount, int diskIndex){
        if(!CheckMaxResultsCount()){
          return false;  
        }
        
        synchronized(__ComparisonResultsMonitor){
           if(results!=null && !results.isEmpty()){                
                __ComparisonResults.addAll(results);
            }                
            __ComparedSectorsCount[diskIndex]+=lbCount;
        }
        
        return true;
    }
    
    /**
     * Looks up the buffer without removing it, since in copy mode several ComparingThreads read
     * the same source buffer; null means the reader has not published this block yet.
     */
    private CopyBuffer TakeSourceBuffer(Block block){
        synchronized(__SourceBufferMonitor){
            if(block==null || !__BlockToSourceBufferMap.containsKey(block)){
                return null;
            }            
            
            return __BlockToSourceBufferMap.get(block);
        }        
    }
    
    /**
     * Each caller frees the buffer once through CopyBufferManager. The map entry is dropped only
     * when the buffer reports free, so threads that have not yet compared the block can still find
     * it. PerformNextReading passes the number of targets being read to the source's ReadSectors
     * call.
     */
    private void FreeSourceBuffer(Block block, CopyBuffer buffer){
        synchronized(__SourceBufferMonitor){
            if(block==null){
                return;
            }
            
            if(buffer!=null){
                CopyBufferManager.Instance().Free(buffer);
            }
            else{
                return;
            }
            
            if(buffer.IsFree()){
                __BlockToSourceBufferMap.remove(block);
            }
        }
    }
    
    @Override
    public void AddLogLine(IntermediateResult logLine){    
        PutResultToCache(logLine, 0);
    }
    
    /**
     * Wraps the type and sector count in a log entry marked as a timeout, with a fixed ATA status.
     */
    @Override
    public void AddLogLine(IntermediateType type, int sectorCount){
        PutResultToCache(new IntermediateResult( type, DiskResult.Timeout, sectorCount, ATAStatus.Create((byte)0x50,(byte)0)), 0);
    }
           
    /**
     * Provides adding LogLine to cache.
     *
     * @param intermediateResult The LogLine is added to the cache through this parameter.
     * @param lbCount Unused.
     */
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount){            
        synchronized(__ComparisonResultsMonitor){            
            __Results.add(intermediateResult);
        }
    }
           
    /**
     * The internal method provides a complete reading the source drive and reading the targets drive and further comparison.
     */
    private void StartReading() {
        long newStartSector = __StartSector;
        long remainder = (__EndSector - __StartSector) + 1;        
        long lbCount = remainder < __MaxSectorCount ? remainder : __MaxSectorCount;
        // A byte of -1 has all bits set, so the first pass reads every disk.
        ByteBitmap disksReadMap = new ByteBitmap((byte) -1, __Disks.length);

        // Each chunk waits on result back-pressure before reading, so the reader cannot outrun the
        // consumer of TakeOutAllResults.
        while (remainder > 0 && CheckMaxResultsCount() && !__Stopped){
            ByteBitmap readingSucceededMap;            

            try {
                // A failed disk read is not an exception here; exceptions come from waiting on the
                // futures and end the whole reading pass.
                readingSucceededMap = PerformNextReading(newStartSector, lbCount, disksReadMap, 20000);
            } 
            catch (Exception e) {
                AtolaLogger.WriteError(e);
                return;
            }

            // PerformNextReading returns null once stopped, so the flag is tested before the map
            // is used.
            if (__Stopped) {
                return;
            }

            // A set bit marks a disk whose last read was not OK, so a zero map means every disk
            // read in this pass succeeded.
            boolean readingSucceeded = readingSucceededMap.GetMap() == 0;

            // Rereading in pieces supplies the smaller buffers that DetailedComparing will wait
            // for after its own chunk reports an error.
            if (!readingSucceeded){
                if(!__IsPatternComparing){
                    ChangeMapOnError(readingSucceededMap);
                }
                DetailedReading(newStartSector, lbCount, readingSucceededMap);
            }

            remainder = remainder - lbCount;
            newStartSector += lbCount;

            if (remainder < lbCount) {
                lbCount = remainder;
            }
        }       
    }

    /**
     * Widens the set of disks to reread, so every reread piece has both a source and a target
     * buffer to pair. A failed source pulls in all targets, and a failed target pulls in the
     * source. Targets that read fine while only another target failed are not reread, because
     * their ComparingThreads already finished the whole chunk.
     */
    private void ChangeMapOnError(ByteBitmap map)
    {
        if (map.GetBit(0)) { // The source disk failed, so all target disks are read again along with it
            for (int i = 1; i < map.GetSize(); ++i) {
                map.SetBit(i, true);
            }
        }
        else{
            map.SetBit(0, true);
        }
    }

    /**
     * Reads one block from each flagged disk in parallel. It returns a map of which of those reads
     * failed, or null if the worker stops. Futures are awaited in disk order, source first; target
     * buffers go to their ComparingThreads as they complete, and the source buffer is published
     * last.
     */
    private ByteBitmap PerformNextReading(long startSector, long lbCount, ByteBitmap disksReadmap, int timeOut) throws InterruptedException, ExecutionException{
        ByteBitmap newMap = new ByteBitmap(__Disks.length);
        
        ArrayList<Future<CopyBuffer>> tasks = new ArrayList<>(__Disks.length);
        ArrayList<Integer> taskDiskIndexes = new ArrayList<>(__Disks.length);

        //Initialize tasks
        for (int i = 0; i < __Disks.length; ++i){
            if (!disksReadmap.GetBit(i)){
                continue;
            }

            taskDiskIndexes.add(i);
            ATADisk disk = __Disks[i];

            // In copy mode, the source is read with the count of targets being read alongside it;
            // in pattern mode, its only reader is the single comparing thread.
            if(i == 0 && !__IsPatternComparing){
                int targetsCount = 0;

                for (int j = 1; j < disksReadmap.GetSize(); ++j){
                    if (disksReadmap.GetBit(j)){
                        targetsCount++;
                    }
                }
                
                tasks.add(Read(disk, targetsCount, startSector, lbCount, timeOut));
            }
            else{
                tasks.add(Read(disk, 1, startSector, lbCount, timeOut));
            }
        }
        
        Block sectors = new Block(startSector, lbCount);
        CopyBuffer sourceBuffer = null;
        
        for (int i = 0; i < tasks.size(); ++i){
            if (__Stopped){
                return null;
            }

            Future<CopyBuffer> task = tasks.get(i);

            if (task == null){
                AtolaLogger.WriteWarning("WaitTask: task is null");
                return null;
            }

            // Task 0 is the source because bit 0 is always set: ChangeMapOnError guarantees it for
            // copy-mode rereads, and it is the only bit in pattern mode.
            if (i == 0){
                sourceBuffer = task.get();
                
                // On a source timeout, channel power is checked first. If the power is gone, the
                // run logs DiskPoweredOff and stops. Otherwise a TimeoutRecoverySystem tries to
                // recover; if that fails, the type from GetTimeoutResult is logged unless the
                // worker has already stopped, and the worker stops.
                if(sourceBuffer.DiskResult() == DiskResult.Timeout) {
                                          
                    if (!this.GetSourcePower()){
                        AddLogLine(new IntermediateResult(IntermediateType.DiskPoweredOff));
                        
                        Stop();
                        break;
                    }

                    TimeoutRecoverySystem trs = CreateTimeoutRecoverySystem();
                    // Raised only for the CheckTimeout call, so TakeOutAllResults can report that
                    // recovery is in progress.
                    __TimeoutRecoverySystemProcess = true;

                    if (!trs.CheckTimeout(sectors)){
                        if (!__Stopped){
                            IntermediateType type = GetTimeoutResult();
                            AddLogLine(new IntermediateResult(type));
                        }
                        
                        Stop();
                    }

                    __TimeoutRecoverySystemProcess = false;
                }
            }
            else if (i > 0 && __ComparingThreads.length >= taskDiskIndexes.get(i)) {
                __ComparingThreads[taskDiskIndexes.get(i) - 1].PutBuffer(task.get(), sectors);
            }
        }

        // Published only after every target buffer is in place, which is the order
        // CompareBlockOfSectors relies on.
        if (disksReadmap.GetBit(0)) {
            __BlockToSourceBufferMap.put(sectors, sourceBuffer);
        }

        for (int i = 0; i < __Disks.length; ++i) {
            if (__Stopped) {
                return null;
            }

            if (disksReadmap.GetBit(i)) {
                // The failure map comes from each disk's LastReadResult, not from the buffers the
                // futures returned.
                newMap.SetBit(i, !__Disks[i].LastReadResult().DiskResult().equals(DiskResult.Ok));

                // Only a single-sector source failure is recorded here. Larger failures are split
                // further by DetailedReading, and ComparingThreads drop index-0 rows in copy mode.
                // So this row is the only one, and the sector is counted once for the source and
                // once for each target.
                if (i == 0 && !__IsPatternComparing && newMap.GetBit(0) && lbCount == 1) {
                    //an unreadable source sector is recorded as an error and counted for every target
                    ArrayList<Long> result=new ArrayList<>(4);
                    
                    result.add(0L);
                    result.add(startSector);
                    result.add(startSector+lbCount-1);                    
                    result.add(1L);
                    
                    AddResults(result, lbCount, 0);

                    for (int j = 1; j < __ComparedSectorsCount.length; ++j){
                        __ComparedSectorsCount[j] += 1;
                    }
                }
            }
        }

        return newMap;
    }
       
    private boolean GetSourcePower() {
        ATADisk source = __Disks[0];
        source.Channel().IsDeviceAttached();        
        return source.GetPowerOnChannel();
    }
    
    /**
     * Picks the log entry after recovery fails. It returns DiskPoweredOff only when GPIO reports
     * the source's power off and the port is not USB, PCI or Thunderbolt, which count as lacking
     * power management. Every other case returns StopProcess.
     */
    private IntermediateType GetTimeoutResult(){        
        PortCommutation port = __Disks[0].Channel().Port();
        boolean hasPowerManagement = port != PortCommutation.USB && port != PortCommutation.PCI &&
                port != PortCommutation.Thunderbolt;
        
        if (!GPIOMediator.Instance().DevicePower(__Disks[0].Channel().GPIOIndex()) && hasPowerManagement){
            return IntermediateType.DiskPoweredOff;
        }
        else{
            return IntermediateType.StopProcess;
        }
    }
    
    /**
     * Recovery works on the source disk, is bounded by __MaxPowerCycles, and logs through this
     * worker; the stop checker lets it end as soon as Stop sets the flag.
     */
    private TimeoutRecoverySystem CreateTimeoutRecoverySystem(){
        TimeoutRecoverySystem system = new TimeoutRecoverySystem(__Disks[0], 0, __MaxPowerCycles,
                RECOVERY_TIMEOUT, 20000, this, GPIOMediator.Instance());
        system.SetStopChecker(new StopCheckable(){
            @Override
            public boolean IsStopped() {
               return __Stopped;
            }          
        });
        
        return system;
    }
    
    /**
     * Runs one read on UnitCore's pool. LBAs and counts arrive in source sectors and are scaled to
     * the disk's own sector size: with a 4096-byte source and a 512-byte target the factor is 8,
     * so sectors 10..25 become 80..207. An exception during the read becomes an Error buffer
     * instead of failing the future.
     */
    private Future<CopyBuffer> Read(final ATADisk disk, final int targetsCount, final long startSector, 
    final long lbCount, final int timeOut){
        Future<CopyBuffer> task = UnitCore.Instance().RunAsync(
            new Callable<CopyBuffer>(){
                @Override
                public CopyBuffer call() throws Exception {
                    try{
                        int sectorFactor = __SourceSectorSize / disk.SectorSize();
                        CopyBuffer result = disk.ReadSectors(targetsCount, startSector * sectorFactor, 
                                (int)lbCount * sectorFactor, IOMode.DMA, timeOut, false, false);         
                        return result;
                    }
                    catch (Exception e){
                        return new CopyBuffer(DiskResult.Error);
                    }
                }               
            });
        
        return task;
        
    }

    /**
     * Rereads a failed range in the same pieces as DetailedComparing, only for disks flagged in
     * disksReadMap. It recurses once more, into single sectors, where a 256-sector piece fails.
     * Single-sector failures are not retried; PerformNextReading has already recorded the ones
     * that need it.
     */
    private void DetailedReading(long newStartsector, long remainder, ByteBitmap disksReadMap){
        long lbCount = remainder > SMALL_BLOCK_SIZE ? SMALL_BLOCK_SIZE : 1;
        
        while(remainder > 0 && CheckMaxResultsCount() && !__Stopped) {
            ByteBitmap readingSucceededMap;
            
            try{
                readingSucceededMap = PerformNextReading(newStartsector, lbCount, disksReadMap, 20000);
            }
            catch (Exception e) {
                AtolaLogger.WriteError(e);
                return;
            }

            if (__Stopped){
                return;
            }

            boolean readingSucceeded = readingSucceededMap.GetMap() == 0;

            if (!readingSucceeded && lbCount > 1){
                if(!__IsPatternComparing){
                    ChangeMapOnError(readingSucceededMap);
                }
                
                DetailedReading(newStartsector, lbCount, readingSucceededMap);
            }            
           
            remainder -= lbCount;
            newStartsector += lbCount;

            if (remainder < lbCount) {
                lbCount = remainder;
            }
        }
    }
    
    /**
     * Holds source buffers published by PerformNextReading and read by every ComparingThread; an
     * entry stays until FreeSourceBuffer finds its buffer free.
     */
    private final ConcurrentHashMap<Block, CopyBuffer> __BlockToSourceBufferMap=new ConcurrentHashMap<>();
    private final Object __SourceBufferMonitor=new Object();

    /**
     * The two count arrays have one slot per disk, index 0 for the source; the difference between
     * them is what TakeOutAllResults reports.
     */
    private long __StartSector, __EndSector, __ComparedSectorsCount[], __LastComparedSectorsCount[];
    private String __Pattern;    
    private ATADisk __Disks[];
    private volatile boolean __IsPatternComparing, __IsLBAPatternComparing;
    private final short __MaxPowerCycles;    
    
    /**
     * A raw list of IntermediateResult log entries, guarded by __ComparisonResultsMonitor together
     * with __ComparisonResults.
     */
    private ArrayList __Results;
    
    private volatile boolean __Stopped=false;
    
    private ComparingThread __ComparingThreads[];
    /**
     * Flat rows of four longs waiting for TakeOutAllResults.
     */
    private ArrayList<Long> __ComparisonResults;
    private final Object __ComparisonResultsMonitor;
    /**
     * Both values come from the source disk; every LBA and chunk size in this class is in source
     * sectors.
     */
    private final int __SourceSectorSize, __MaxSectorCount;
    
    /**
     * The constructor of the CompareWorker, which sets the initial of the comparing parameters.
     *
     * @param sourceDisk The source ATADisk for the comparison.
     * @param targetDisks List of the target ATADisks for the comparison.
     * @param startSector The LBA of the start sector, which the comparison takes place from.
     * @param endSector The LBA of the end sector, which the comparation is completed to.
     * @param pattern The pattern the source disk is compared with.
     * @param isLBAPatternComparing Whether each source sector is compared with its corresponding LBA value.
     * @param maxPowerCycles Maximum number of power cycle failed reading command allowed.
     *
     * @throws IllegalArgumentException When the maxPowerCycles is less than zero.
     * @throws IllegalArgumentException When the endSector is less than the startSector.
     * @throws IllegalArgumentException When sourceDisk is null.
     */
    public CompareWorker(ATADisk sourceDisk, List<ATADisk> targetDisks,
    long startSector, long endSector, String pattern, boolean isLBAPatternComparing, short maxPowerCycles){
        if(endSector < startSector){
            throw new IllegalArgumentException("CompareWorker: endSector < startSector");
        }
        if(maxPowerCycles < 0){
            throw new IllegalArgumentException("CompareWorker: maxPowerCycles < 0");
        }
        if(sourceDisk == null){
            throw new IllegalArgumentException("CompareWorker: sourceDisk == null");
        }        
        if(__IsPatternComparing && targetDisks != null){
            throw new IllegalArgumentException("CompareWorker: __IsPatternComparing && targetDisk != null");
        }        
        
        setName("CompareWorker");
        
        // Without targets, only the source is kept, which is the pattern-mode layout; the count
        // arrays always match __Disks in length.
        if(targetDisks == null){
            __Disks = new ATADisk[1];
            __Disks[0] = sourceDisk;
            __ComparedSectorsCount = new long[1];
            __LastComparedSectorsCount = new long[1];
         }
        else{
            __ComparedSectorsCount = new long[targetDisks.size() + 1];
            __LastComparedSectorsCount = new long[targetDisks.size() + 1];
           
            __Disks = new ATADisk[targetDisks.size() + 1];
            __Disks[0] = sourceDisk;
            
            for (int i = 0; i < targetDisks.size(); ++i){
                __Disks[i + 1] = targetDisks.get(i);
            }
        }
        
        __SourceSectorSize=sourceDisk.SectorSize();
        __MaxSectorCount=__Disks[0].MaxReadWriteSectorCount();
        
        __MaxPowerCycles = maxPowerCycles;
        __StartSector = startSector;
        __EndSector = endSector;
        __Pattern = pattern;
        __IsLBAPatternComparing=isLBAPatternComparing;
        // LBA comparing implies pattern mode; otherwise a non-empty pattern string turns pattern
        // mode on.
        __IsPatternComparing=__IsLBAPatternComparing?true:(__Pattern!=null && !__Pattern.isEmpty());
        
        __ComparisonResults=new ArrayList<>();
        __ComparisonResultsMonitor=new Object();
    }
    
    /**
     * The method returns array of the result comparison and the error information.
     *
     * @return A pair of array result comparison and error information array.
    */
    public Pair<Long[], Object[]> TakeOutAllResults(){        
        // Drains everything gathered since the previous call. After the rows, it appends one long
        // per disk with the sectors compared since then: counts [1000, 1000] after a previous
        // [744, 744] append 256 and 256. The second element of the pair is [errors,
        // recovery-in-progress flag].
        Long results[];
        Object errors[];
        
        synchronized(__ComparisonResultsMonitor){
            for (int i = 0; i < __Disks.length; ++i){
                __ComparisonResults.add(__ComparedSectorsCount[i] - __LastComparedSectorsCount[i]);
            }

            // Takes a snapshot so the next call reports only newly compared sectors.
            System.arraycopy(__ComparedSectorsCount, 0, __LastComparedSectorsCount, 0, __ComparedSectorsCount.length);
            
            results=new Long[__ComparisonResults.size()];            
            results=__ComparisonResults.toArray(results);            

            __ComparisonResults.clear();
            
            //Get errors and convert them
            if(__Results==null){
                errors=new Object[0];
            }
            else{
                errors=new Object[__Results.size()];
                for(int i=0;i<__Results.size();i++){
                    errors[i]=__Results.get(i);
                }
                __Results.clear();
            }
            
        }
        
        Object errorsAndTimeRecoverySystemProgress[] = new Object[2];
        errorsAndTimeRecoverySystemProgress[0] = errors;
        errorsAndTimeRecoverySystemProgress[1] = __TimeoutRecoverySystemProcess;
        
        return new Pair<>(results, errorsAndTimeRecoverySystemProgress);
    }

    /**
     * Method of stopping the CompareWorker thread.
     * At first generates stop flag and signals to all units of started comparison that comparison will be stopped.
     * After that with internal timer waits for completion of inner things (interruption of threads).
     */
    @Override
    public void Stop(){
        // Aborting the disks cuts reads in progress short, so waiting futures return. Comparing
        // threads get two short waits before being interrupted. This can also be called from the
        // worker thread itself through PerformNextReading.
        __Stopped=true;
        
        for(ATADisk disk:__Disks){
            if(disk!=null){
                disk.AbortCurrentOperation();
            }
        }
        
        boolean anyAlive=true;
        
        int loops=2;
        
        while(anyAlive && loops>0){
            anyAlive=false;
            
            for(ComparingThread comparingThread:__ComparingThreads){
                if(comparingThread==null){
                    continue;
                }
                
                if(comparingThread.isAlive()){
                    anyAlive=true;
                    break;
                }
            }
            
            Helper.ThreadSleep(100);
            
            loops--;
        }
        
        for(ComparingThread thread:__ComparingThreads){
            if(thread!=null && thread.isAlive()){
                thread.interrupt();;
            }
        }
    }  
    
    /**
     * A value indicating the Stopped flag base state. When the value is set to "true" the process will stop.
     *
     * @return -> true if __Stopped is set to true.
     * @return -> false if __Stopped is set to false.
     *
     * @see Stop()
     */
    @Override
    public boolean IsStopped(){
        return __Stopped;
    }    
    
    /**
     * Returns the source disk.
     *
     * @return The ATADisk.
     */
    @Override
    public ReadWritable Device() {
        return __Disks[0];
    }
    
    /**
     * The main logic of the CompareWorker thread unit.
     * The method, which is exposed to test itself, in the other words to iterate from of the specified starting sector 
     * to the specified end sector, reading from the disk, to compare with the reference and if discrepancies are found 
     * run function AddResults(), to solve them.
     * When stopping the method stops to iterate further and exits.
     * The method call when a thread starts with the start() command.
     */
    @Override
    public void run(){
        // Clears any abort left by an earlier Stop so reads can run.
        for (ATADisk disk : __Disks) {
            disk.CancelAbortCurrentOperation();
        }
        
        // Comparing threads start before reading, so they consume target buffers as those arrive.
        if(__IsPatternComparing){
            __ComparingThreads=new ComparingThread[1];
            __ComparingThreads[0]=new ComparingThread(0);
            __ComparingThreads[0].start();
        }
        else{
            __ComparingThreads=new ComparingThread[__Disks.length-1];
            
            for(int i=1;i<__Disks.length;i++){
                __ComparingThreads[i-1]=new ComparingThread(i);
                __ComparingThreads[i-1].start();
            }
        }
        
        try {            
            StartReading();
            
            // Joining lets every comparing thread finish recording the last chunks before the
            // finally block frees the buffers.
            for(ComparingThread comparingThread:__ComparingThreads){
                comparingThread.join();
            }
        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
        }
        finally{                     
            // Forces any comparing thread still waiting for a buffer to exit. The pause gives
            // those threads time to finish before all copy buffers are freed and the disks' abort
            // state is cleared.
            __Stopped=true;
            
            Helper.ThreadSleep(500);

            for (ATADisk disk : __Disks) {
                disk.CancelAbortCurrentOperation();
                disk.FreeAllCopyBuffers();
            }
        }
    }   
}
