/*
 * Reads files from the disk and feeds their bytes to the file processors, collecting one
 * ProcessedFile per file for a caller to drain. Callers queue each file as a Long[] holding its
 * size in bytes followed by (start sector, sector count) pairs, and the worker thread runs them in
 * queue order. In ProcessFile, each extent is read in chunks of at most 4096 sectors, and every
 * processor receives each chunk trimmed to the file's size. The queued files and the finished
 * results are shared between threads under one monitor. After Stop the loop ends, processors are
 * finished and all copy buffers are freed.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.ProcessedFile;

import MeltaNix.FileProcessors.CalculateHashFileProcessor;
import MeltaNix.FileProcessors.IFileProcessor;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

public class ProcessWithFilesWorker extends Thread implements IDiskWorker
{
    private final ATADisk __Disk;
    private volatile boolean __IsStopped;
    private final ArrayList<Long[]> __FilesToProcess;
    private final ArrayList<ProcessedFile> __ProcessedFiles;
    private final ArrayList<IFileProcessor> __FileProcessors;
    /**
     * Guards both __FilesToProcess and __ProcessedFiles, which the caller's thread and the worker
     * thread touch.
     */
    private final Object __ResultsMonitor;
    /**
     * Largest number of sectors requested by one ReadSectors call.
     */
    private static final int MAX_READ_SECTOR_SIZE = 4096;
    /**
     * Upper bound on how many results one TakeOutResults call hands back.
     */
    private static final int MAX_FILES_TO_SEND = 25;
    private volatile boolean __IsSuspended;
    
    /**
     * The index names the thread and is passed to the processor; settings go to AddFileProcessors
     * unchanged.
     */
    public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType processType, int[] settings)
    {
        Preconditions.checkNotNull(disk);
        Preconditions.checkNotNull(processType);
        Preconditions.checkNotNull(settings);
                
        __FileProcessors = new ArrayList<>();
        __ProcessedFiles = new ArrayList<>();
        __FilesToProcess = new ArrayList<>();
        
        setName("ProcessWithFilesWorker - " + index);
        __Disk = disk;
        __ResultsMonitor = new Object();
        AddFileProcessors(processType, index, settings);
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
    
    /**
     * May be called while the thread runs; the ranges are appended behind any files still pending.
     */
    public void AddFilesToProcessList(ArrayList<Long[]> ranges)
    {
        Preconditions.checkNotNull(ranges);
        
        synchronized (__ResultsMonitor)
        {
            __FilesToProcess.addAll(ranges);
        }
    }
    
    /**
     * Suspension takes effect only between chunk reads inside ProcessFile; a read already in
     * progress completes first.
     */
    public void Suspend()
    {
        __IsSuspended = true;
    }
    
    public void Resume()
    {
        __IsSuspended = false;
    }
    
    /**
     * Runs on the worker thread when run returns, so the processors are finished and every
     * copy buffer of the disk is freed once reading has ended.
     */
    private void Finish()
    {
        for (int i = 0; i < __FileProcessors.size(); i++)
        {
            __FileProcessors.get(i).Finish();
        }
        
        __Disk.FreeAllCopyBuffers();
    }
    
    /**
     * Returns null if anything throws; the caller then drops the entry without a result.
     */
    public static ProcessedFile ProcessFile(Long[] fileRange, ProcessWithFilesWorker worker) throws ATADeviceException
    {
        CopyBuffer diskBuffer = null;
        
        try
        {
            Preconditions.checkNotNull(fileRange);
            Preconditions.checkNotNull(worker);

            boolean isReadingOk = true;
            // Index 0 is the size in bytes; odd indexes from 1 are start sectors, each followed by
            // its sector count.
            long fileSize = fileRange[0];
            long bytesAddedToChecksum = 0;

            for (int i = 1; i < fileRange.length; i = i + 2)
            {
                if (worker.__IsStopped)
                {
                    break;
                }

                if (!isReadingOk)
                {
                    break;
                }

                int currentRangeLength = fileRange[i + 1].intValue();
                int sectorsToRead = 0;
                long startSectorToRead = fileRange[i];

                // Splits an extent into reads of at most 4096 sectors; a 10000-sector extent
                // becomes reads of 4096, 4096 and 1808.
                while (currentRangeLength > 0)
                {
                    if (currentRangeLength > MAX_READ_SECTOR_SIZE)
                    {
                        sectorsToRead = MAX_READ_SECTOR_SIZE;
                    }
                    else
                    {
                        sectorsToRead = currentRangeLength;
                    }

                    if (worker.__IsStopped)
                    {
                        break;
                    }

                    // Polls every 100 ms until resumed, but Stop also ends the wait.
                    while (worker.__IsSuspended && !worker.__IsStopped)
                    {
                        Helper.ThreadSleep(100);
                    }

                    diskBuffer = worker.__Disk.ReadSectors(worker.__FileProcessors.size(), startSectorToRead, sectorsToRead, IOMode.DMA, 20000, false);
                    currentRangeLength -= sectorsToRead;
                    startSectorToRead += sectorsToRead;

                    // On a failed read the buffer is freed and the outer loop ends at its next
                    // check, so the rest of the file is skipped.
                    isReadingOk = diskBuffer.Result().DiskResult().equals(DiskResult.Ok);

                    if (isReadingOk == false)
                    {
                        CopyBufferManager.Instance().Free(diskBuffer);
                        break;
                    }

                    for (IFileProcessor fileProcessor : worker.__FileProcessors)
                    {
                        // The buffer is freed on stop before any other processor sees it.
                        if (worker.__IsStopped)
                        {
                            CopyBufferManager.Instance().Free(diskBuffer);
                            break;
                        }

                        int bytesToAdd = diskBuffer.Size();

                        //The size of this buffer has to be multiple of sector size, but the file size usually doesn't. So if the size exceeds the size of the file,
                        //we need to show only those bytes.
                        if (bytesAddedToChecksum + bytesToAdd > fileSize)
                        {
                            // Example: fileSize 1000, the first 512-byte buffer adds 512, the next
                            // one would reach 1024, so only 488 bytes are passed.
                            bytesToAdd = (int) (fileSize - bytesAddedToChecksum);
                        }

                        fileProcessor.AddNewData(diskBuffer, bytesToAdd);
                        bytesAddedToChecksum += bytesToAdd;
                    }
                }
            }

            // The file is keyed by its first start sector, and the flag is true when a read
            // failed.
            ProcessedFile currentFile = new ProcessedFile(fileRange[1], !isReadingOk, worker.__FileProcessors.size(), fileSize);

            for (IFileProcessor fileProcessor : worker.__FileProcessors)
            {
                if (worker.__IsStopped)
                {
                    break;
                }

                currentFile.AddResult(fileProcessor.GetResultType(), fileProcessor.GetResult());
                // Clearing resets the processor so the next file starts from empty state.
                fileProcessor.Clear();
            }
            
            return currentFile;
        }
        catch (Throwable e)
        {
            AtolaLogger.Write(e);
            
            if (diskBuffer != null)
            {
                CopyBufferManager.Instance().Free(diskBuffer);
            }
            
            if (worker != null)
            {
                // Processors are cleared here too, so a failure on one file leaves no partial data
                // for the next.
                for (IFileProcessor fileProcessor : worker.__FileProcessors)
                {
                    fileProcessor.Clear();
                }
            }
            
            return null;
        }
    }
    
    @Override
    public void run()
    {
        // Processors are started before any data is read.
        for (IFileProcessor fileProcessor : __FileProcessors)
        {
            fileProcessor.Start();
        }
        
        StartProcess();
        Stop();
        Finish();
    }
    
    private void StartProcess()
    {
        while(__IsStopped == false)
        {            
            try
            {
                // The head is taken only when the list is non-empty; the loop checks for a stop
                // every 100 ms while waiting.
                while (__FilesToProcess.isEmpty())
                {
                    if (__IsStopped) return;
                    Helper.ThreadSleep(100);
                }
                
                Long[] fileRange;

                synchronized (__ResultsMonitor)
                {
                    // The head stays in the list while it is processed. It is removed once
                    // processed; a file that gave no result (null) is removed without one.
                    fileRange = __FilesToProcess.get(0);
                }

                ProcessedFile currentFile = ProcessFile(fileRange, this);
                
                // When stopped, the head stays in the list without a result and the outer loop
                // ends.
                if (__IsStopped)
                {
                    continue;
                }
                
                synchronized (__ResultsMonitor)
                {
                    if (currentFile != null)
                        __ProcessedFiles.add(currentFile);
                    // ArrayList.remove matches a Long[] by identity, so only this exact queued
                    // array is removed, even if an equal range was queued twice.
                    __FilesToProcess.remove(fileRange);
                }
            }
            catch (Throwable e)
            {
                AtolaLogger.Write(e);
            }
        }
    }
    
    private void AddFileProcessors(ProcessWithFilesType processType, int index, int[] settings)
    {
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(processType);
        
        switch (processType)
        {
            case CalculateHash:
                // settings[0] is an ordinal of HashType; for example 0 selects the first constant,
                // and a value out of range throws.
                __FileProcessors.add(new CalculateHashFileProcessor(index, HashType.values()[settings[0]]));
                return;
        }
        
        // Reached for any process type without a case above.
        throw new IllegalArgumentException("Invalid process with file type: " + processType.toString());
    }
    
    public ArrayList<ProcessedFile> TakeOutResults()
    {
        synchronized (__ResultsMonitor)
        {    
            ArrayList<ProcessedFile> result = new ArrayList<>();
            
            // Takes results from the front in order; with 60 waiting, successive calls return 25,
            // 25 and 10.
            for (int i = 0; i < MAX_FILES_TO_SEND && __ProcessedFiles.size() > i; i++)
            {
                result.add(__ProcessedFiles.get(i));
            }
            
            __ProcessedFiles.removeAll(result);
            
            return result;
        }
    }
}
