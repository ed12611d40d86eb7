package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;
import DalmeTix.ImageFile.ImageFile;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFileCreationException;

import de.zalteno.fs.exfat.NodeFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Presents one file inside an exFAT file system as a disk. Sector N maps to byte offset N * sector
 * size in the file, and every read or write command fails until a file is held.
 */
public class ExFatImageFile extends ImageFile implements AutoCloseable
{
	private ExFat __ExFat;
	private boolean __NewFile;

	private NodeFile __File;
	private final int __SectorSize;
	
	public ExFatImageFile(ATADisk underlyingDisk, int sectorSize) throws ATADeviceException, IOException
	{
		super(underlyingDisk, "ExFatImageFile");
		// GetExFatOnDisk throws when there is no single exFAT file system with the expected
		// cluster size, so construction fails in that case.
		RefreshExfat();
		if(__ExFat == null)
		{
			throw new ATADeviceException("Cannot get ExFat! on disk");
		}
		__FileName = null;
		SetNewFile();
		__SectorSize = sectorSize;
	}

	private void RefreshExfat() throws ATADeviceException, ExFATForeginFormatException
	{
		__ExFat = GetExFatOnDisk(__UnderlyingDisk);
	}
	
	private void SetNewFile()
	{
		__File = null;
		__NewFile = true;
	}
	
	/**
	 * Returns the length of the current file, or -1 when there is no exFAT, the file does not
	 * exist, or anything throws. A found file has its allocated chain read once and is then no
	 * longer new.
	 */
	private long CheckPrepareGetLength(String fileName, boolean rescanExFat)
	{
		if(fileName == null)
		{
			throw new IllegalArgumentException("fileName == null");
		}
		try
		{
			if(rescanExFat)	{	__ExFat = GetExFatOnDisk(__UnderlyingDisk);	}
			if(__ExFat == null)
			{
				return -1;
			}
			if(__ExFat.Root().hasEntry(fileName))
			{
				if(rescanExFat)	{	RefreshExfat();	} 
				__File = (NodeFile) __ExFat.Root().getEntry(fileName).getFile();
				if(!__File.getIsCached())
				{
					__File.setCached();
					__File.readAllocatedChain();
				}
                                
				__NewFile = false;
				return __File.getLength();				
			}
			return -1;
		}
		catch(Throwable e)
		{
			return -1;
		}
	}
	
	protected NodeFile GetFile()
	{
		return __File;
	}
	
	/**
	 * Creates a command to write to the current disk.
	 * The created command is ready to run for newly created disks.
	 * @param copyBuffer A DiskBuffer instance to be written.
	 * @param LBA Address of the first logical block to be written.
	 * @param LBCount Total number of logical blocks to be written. (Total Size = LBCount * sector size)
	 * @param timeout Timeout for the operation in milliseconds. The maximum time allowed to be spent for the operation.
	 * @return An instance of the DalmeTix.Commands.WriteSectorsCommand that is used to characterize the
	 * requested write operation on the disk.
	 */
	@Override
	public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
	{
		if(HasFile())
		{
			if (copyBuffer == null)
				throw new IllegalArgumentException("copyBuffer");
			
			WriteSectorsCommand command = new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
			return command;
		}		
		throw new UnsupportedOperationException("File is not created!");
	}

	@Override
	public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
	{

		if(HasFile())
		{
			if (byteData == null)
				throw new IllegalArgumentException("byteData");
			
			// This command always uses a 1000 ms timeout.
			WriteSectorsCommand command = new WriteSectorsCommand(this, byteData, LBA, LBCount, 1000);
			return command;
		}		
		throw new UnsupportedOperationException("File is not created!");
		
	}
	
        /**
        * Creates a new read command for the current disk.
        * 
        * @param LBA Address of the first logical block to be read.
        * @param LBCount Total number of logical blocks to be read. (Total Size = LBCount * sector size)
        * @param mode Mode of the read operation.
        * @param timeout Timeout for the operation in milliseconds. The maximum time allowed to be spent for the operation.
        * 
        * @return An instance of the DalmeTix.Commands.ReadSectorsCommand that is used to characterize the
        * requested read operation on the disk.
        */
	@Override
	public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount,IOMode mode, int timeout, boolean useReadLong, int allocationCount)
	{
		if(HasFile())
		{		
	        ReadSectorsCommand command = new ReadSectorsCommand(this);
	        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
	        return command;
		}		
		throw new UnsupportedOperationException("File is not created!");		
	}
	
	/**
	 * Writes the given disk buffer to the current disk at the given address and size.
	 * @param copyBuffer A DiskBuffer instance to be written.
	 * @param LBA Address of the first logical block to be written.
	 * @param LBCount Total number of logical blocks to be written. (Total Size = LBCount * sector size)
	 * @param timeout Timeout for the operation in milliseconds. The maximum time allowed to be spent for the operation.
	 * @throws ATADeviceException
	 */
	@Override
	public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException
	{
		WriteSectorsCommand command = CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
		command.run();
		return command.Result();
	}
	
	/**
	 * Writes the given data array to the current disk at the given address and size.
	 * @param LBA Address of the first logical block to be written.
	 * @param LBCount Total number of logical blocks to be written. (Total Size = LBCount * sector size)
	 * @throws ATADeviceException
	 */	
	@Override
	public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
	{
		WriteSectorsCommand command = CreateWriteSectorsCommand(byteData, LBA, LBCount, 20000);
		command.run();
		return command.Result();
	}
	
	/**
	 * Reads data from the current disk at the given address and size.
	 * @param LBA Address of the first logical block to be read.
	 * @param LBCount Total number of logical blocks to be read. (Total Size = LBCount * sector size)
	 * @param mode Mode to be used within the operation.
	 * @param timeOut Timeout for the operation in milliseconds. The maximum time allowed to be spent for the operation.
	 * @throws ATADeviceException
	 */
	@Override
	public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
	{
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, false, 1);
        command.run();
        
        return command.Result();                
	}
        
        @Override
        public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException
        {
            ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
            command.run();

            return command.Result();              
        }

	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
	{
		
		// Writes that share one buffer object are serialized.
		synchronized (buffer) 
		{
			try 
			{
				// duplicate() leaves the caller's position and limit untouched. With 512-byte
				// sectors, LBA 10 and a count of 4, this writes 2048 bytes at byte 5120.
				__File.write(LBA*__SectorSize, buffer.duplicate(), LBCount*__SectorSize);
				// 0 means success and -1 a logged failure.
				return 0;				
			}
			catch(Throwable e)
			{
				AtolaLogger.Write(e);
				return -1;
			}
			
		}
	}

	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId,boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) 
	{
		
		try 
		{			
			__File.read(LBA*__SectorSize, buffer.duplicate(), LBCount*__SectorSize);
			return 0;				
		}
		catch(Throwable e)
		{
			AtolaLogger.Write(e);
			return -1;
		}
		
	}

	/**
	 * An ExFatImageFile that already holds an exFAT returns it without analyzing the disk again.
	 * Otherwise the disk must have exactly one file system, it must be exFAT, and it must use the
	 * one accepted cluster size; any other case throws.
	 */
	public static ExFat GetExFatOnDisk( ATADisk disk) throws ATADeviceException, ExFATForeginFormatException
	{
		if(disk == null)
		{
			throw new IllegalArgumentException("disk == null");
		}
		if(disk instanceof ExFatImageFile)
		{
			ExFatImageFile imageFile = (ExFatImageFile)disk;
			if(imageFile.__ExFat != null)
			{
				return ((ExFatImageFile)disk).__ExFat;
			}
		}
		FileSystemsWithBootRecords fsb;
                
		fsb = DiskAnalyzer.Analyze(disk, true);
		if(fsb.FileSystems().length > 1)
		{
			ExFATForeginFormatException ex = new ExFATForeginFormatException("Device has more than one partition");
			
			throw ex;
		}
		else
		{
			if(fsb.FileSystems().length == 1)
			{
				FileSystem fs = fsb.FileSystems()[0];
				ExFat exFat;
				try
				{
					exFat = (ExFat)(fs);
					if(exFat.FileSystem().getBootSector().getBytesPerCluster() != 33554432)
					{
						throw new ExFATForeginFormatException("Wrong cluster size. Please format disk using 65536 cluster size.");
					}
					return exFat;					
				}
				catch(ClassCastException ex)
				{
					AtolaLogger.WriteError(ex);
					throw new ExFATForeginFormatException("No exFAT partition on disk");
				}
			}
			ExFATForeginFormatException ex = new ExFATForeginFormatException("Device has no partitions");
			
			throw ex;
		}
		
	}
	
	public boolean OpenFile(String fileName)
	{
		if(fileName == null)
		{
			throw new IllegalArgumentException("fileName == null");
		}		
		__FileName = fileName;
		// An existing file of length 0 counts as not opened.
		return (CheckPrepareGetLength(__FileName, false) > 0);
	}
	
    /**
     * Returns true when no file was opened, meaning CreateFromEmpty must be called next with the
     * same file name kept.
     */
    public boolean OpenOrCreateEmpty(String fileName) throws IOException, ATADeviceException
    {

        boolean isOpen = OpenFile(fileName);
        if (!isOpen)
        {
            SetNewFile();
        }
        return !isOpen;
    }
	
	/**
	 * Does nothing if a file is already held. Throws if the created file's length differs from the
	 * requested size.
	 */
	public void CreateFromEmpty(long fileSize) throws IOException
	{
		
		if(HasFile())
		{
			return;
		}
		__File = (NodeFile) __ExFat.GetOrCreateFile(__FileName, fileSize);
		__NewFile = false;
		if(__File.getLength() != fileSize)
		{
			throw new ExFatFileCreationException("Requested size does not match actual size of created file!");
		}
	}
	
	public long CheckPrepareGetLength(String fileName)
	{
		return CheckPrepareGetLength(fileName, true);
	}

	public boolean IsNewFile()
	{
		return __NewFile;
	}
	
	public boolean HasFile()
	{
		return __File != null ? true : false;
	}
	
	@Override
	public int SectorSize()
	{
		return __SectorSize;
	}
	
	@Override
	public long SectorCount()
	{
		if(__File == null)
		{
			return 0;
		}
		// For example, a 1 MiB file with 512-byte sectors gives 2048 sectors, while a length that
		// is not a multiple of the sector size throws.
		if(__File.getLength() % __SectorSize != 0 )
		{
			throw new UnsupportedOperationException("File is not "+__SectorSize+" bytes aligned!");
		}
		return (__File.getLength()/__SectorSize); 
	}
	
	public long GetFileLength()
	{
		return __File.getLength();
	}
	
	@Override
	public void close() throws Exception 
	{
		
			if(__File != null)
			{
				__File.flushNodeValue();
			}
	}

        
}
