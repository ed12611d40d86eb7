/*
 * Presents an exFAT image file as a ReadWritable imaging target and passes most calls straight to
 * the ExFatImageFile. Write adds two things the plain file lacks. It checks writes against the
 * number of sectors available when the target was built. When a write starts past the current end
 * of the file, it first fills the gap with zeros so the file grows contiguously, and reports the
 * fill progress to the RemoteImager. TerminateWrite may be called from another thread to stop that
 * filling.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import FileSystems.EWFExFatFile.EWFExFatFile;
import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFatImageFile;

import java.io.IOException;

public class ExFatImageFileTarget implements ReadWritable
{
    private final ExFatImageFile __File;
    /**
     * Sector limit computed once at construction. Later changes in free space are not reflected.
     */
    private final long __FreeSpaceBeforeStart; 
    private final RemoteImager __RemoteImager;
    private final byte __TargetNumber;
    private final CopyBuffer __EraseBuffer;
    /**
     * Volatile so the writing thread sees a request made on another thread. Nothing in this class
     * resets it, so every later gap fill aborts too.
     */
    private volatile boolean __TerminateWrite;
    private final int __MaxSectorsPerBuffer;
    
    public ExFatImageFileTarget(int targetNumber, ExFatImageFile file, RemoteImager remoteImager) throws IOException, ATADeviceException
    {
        __File = file;
        // sectors available to the image: free space on the file system plus sectors already in the file
        __FreeSpaceBeforeStart = ExFatImageFile.GetExFatOnDisk(__File).FileSystem().getFreeSpace() / __File.SectorSize() + file.SectorCount();
        __RemoteImager = remoteImager;
        __TargetNumber = (byte)targetNumber;

        // Sectors per 2 MiB buffer: 4096 for 512-byte sectors, 512 for 4096-byte sectors.
        __MaxSectorsPerBuffer = 2097152 / __File.SectorSize();
        __EraseBuffer = new CopyBuffer(__MaxSectorsPerBuffer * __File.SectorSize());
        // The zero buffer is filled once and reused for every gap chunk.
        __EraseBuffer.Fill(0, __EraseBuffer.Size(), (byte)0);
    }
    
    @Override
    public void Reset()
    {
        __File.Reset();
    }

    @Override
    public ATAChannel Channel()
    {
        return __File.Channel();
    }

    @Override
    public byte Index()
    {
        return __File.Index();
    }

    @Override
    public ATADeviceLocation Location()
    {
        return __File.Location();
    }

    @Override
    public ATAResult WaitRDY(int millis)
    {
        return __File.WaitRDY(millis);
    }

    @Override
    public void SetPower(boolean value)
    {
        __File.SetPower(value);
    }

    public void TerminateWrite()
    {
        __TerminateWrite = true;
    }
    
    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException
    {
        if(__File.FileName().endsWith(".imgp")) // .imgp files are written without free space check and zero filling
            return __File.WriteSectors(copyBuffer, lba, sectorCount, timeout);
        else if(lba + sectorCount > __FreeSpaceBeforeStart)
            // stop imaging
            throw new ExFATNoFreeClustersException(null);
        
        // calculate how much sectors we need to erase
        // If we need to create a growing image, need to erase first "diff" sectors
        long diffStart = lba - __File.SectorCount();
        
        // fill remaining sectors with zeros
        if(diffStart > 0)
        {
            // Byte offset of the write, reported as the size the file must reach. For lba 10100
            // with 512-byte sectors it is 5171200.
            long requiredSizeInBytes = (lba * __File.SectorSize());
            __RemoteImager.NotifyGrowingProgress(__TargetNumber, (byte)0, requiredSizeInBytes);
            byte progress = 0;
            
            // Example: a file of 100 sectors and a write at lba 10100 give 10000 zero sectors,
            // starting at sector 100.
            long toErase = diffStart;
            long erased = 0;
            
            long sizeBeforeErase = __File.SectorCount();
            
            while(toErase - erased > 0)
            {
                if(__TerminateWrite) // stop erasing when the write is terminated
                    return DiskResultWithData.Create(DiskResult.Aborted, 0);
                    
                // Percentage of zeros already written. After the first chunk of the 10000-sector
                // example, 4096/10000 rounds to 41.
                byte curProgress = (byte) (int) Math.round(((float)erased / toErase) * 100.0);
                // Only a rising value is sent, so each percentage is reported at most once after
                // the initial 0.
                if (curProgress > progress && curProgress <= 100)
                {
                    progress = curProgress;
                    __RemoteImager.NotifyGrowingProgress(__TargetNumber, progress, requiredSizeInBytes);
                }

                // Chunk size is capped by the buffer. The 10000-sector example writes 4096, 4096,
                // then 1808 sectors.
                int curBlock = (int)Math.min(__MaxSectorsPerBuffer, toErase - erased);
                // Offsets count from the file's size before filling. These writes use a fixed
                // timeout of 10000, not the caller's timeout.
                DiskResultWithData resWithData = __File.WriteSectors(__EraseBuffer, sizeBeforeErase + erased, curBlock, 10000);
                // On a failed zero write, that result is returned and the caller's data is not
                // written.
                if(resWithData.DiskResult() != DiskResult.Ok)
                    return resWithData;
                
                erased += curBlock;

            }
        }
        // Reached for writes inside the current file and after a completed gap fill.
        return __File.WriteSectors(copyBuffer, lba, sectorCount, timeout);
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        return __File.Read(block, mode, timeOut, useReadLong, useTwoAllocationCount);
    }

    @Override
    public ATAStatus ReadStatusImmediate()
    {
        return __File.ReadStatusImmediate();
    }

    @Override
    public void AbortCurrentOperation()
    {
        __File.AbortCurrentOperation();
    }

    @Override
    public void CancelAbortCurrentOperation()
    {
        __File.CancelAbortCurrentOperation();
    }

    @Override
    public void FreeAllCopyBuffers()
    {
        __File.FreeAllCopyBuffers();
    }

    @Override
    public int SectorSize()
    {
        return __File.SectorSize();
    }
    
    public void Close()
    {
        try
        {
            // Any failure while closing is ignored.
            __File.close();
        }
        catch(Exception ex)
        {
        }
    }
    
    public void SetHashesToEWF(String md5, String sha1)
    {
        // Hashes are stored only for EWF-backed files; for any other file this does nothing.
        if(__File instanceof EWFExFatFile)
        {
            ((EWFExFatFile)__File).SetHashes(md5, sha1);
        }
    }
}
