/*
 * Walks a disk's partition structure from the boot record at LBA 0 and collects the file systems
 * found in its partitions. Analyze resets the static state (boot record list, visited LBA set,
 * progress counter), reads the master boot record and passes it to AnalyzePartitions. That method
 * either follows a protective GPT entry, validating the GPT header and probing entries for exFAT,
 * or recurses into extended boot records and chooses a parser for each ordinary partition through
 * DetermineFileSystemParser. Since the state is static, each Analyze call discards what the
 * previous call built.
 */
package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import FileSystems.ExFat.ExFatParser;

import Threading.IActionPerformedListener;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class DiskAnalyzer
{
	protected static final String NTFS_PARTITION_ID = "NTFS";
        protected static final String EXFAT_PARTITION_ID = "EXFAT";
	protected static final byte NTFS_SYSTEM_ID = 7;
        
        public static final byte GPT_SYSTEM_ID = (byte) 0xEE;
        
        public static final byte DOS_EXTENDED_PARTITION_SYSTEM_ID = 0x05;
        public static final byte WINDOWS_EXTENDED_PARTITION_SYSTEM_ID = 0x0F;
	
	/**
	 * Boot records in the order they were read, master boot record first; returned to the caller
	 * inside the result.
	 */
	private static ArrayList<BootRecord> __BootRecords;
	/**
	 * LBAs of boot records already read; a failed add tells AnalyzePartitions to skip a record, so
	 * a chain that points back to a visited record ends instead of recursing forever.
	 */
	private static Set<Long> __VisitedBootRecordLBAs;
	private static int __AnalysisProgress;
	
        static IFileSystemParser DetermineFileSystemParser (ATADisk disk, Partition partition) throws ATADeviceException
        {
            // A partition with zero sectors yields a null parser, and AnalyzePartitions then adds
            // no file system for it.
            if(partition.SectorCount() == 0)// empty partition
            {
                return null;
            }
            if (!partition.IsValid())
                return new InvalidPartitionParser();
		
            // One sector at the partition's relative starting sector, which is its boot sector.
            Block block = new Block(partition.RelativeStartingSector(), 1);
            
            try (CopyBuffer buffer = disk.ReadSectors(block.LBA(), (int)block.Count(), IOMode.DMA, 40000))
            {
                DiskResultWithData bootSectorResult = buffer.Result();

                if (!(bootSectorResult.DiskResult().equals(DiskResult.Ok)))
                {
                        AtolaLogger.WriteWarning("DiskAnalyzer.DetermineFileSystemParser: Boot sector cannot be read.");

                        return new UnknownFileSystemParser();
                }

                // The eight-byte name field at offset 3 of the boot sector is compared after
                // trimming, so a space-padded name equals the constant it is tested against.
                byte[] partitionTypeBytes = new byte[8];

                buffer.Get(partitionTypeBytes, 3);

                String partitionType = new String(partitionTypeBytes, 0, partitionTypeBytes.length);

                partitionType = partitionType.trim();

                IFileSystemParser result = null;

                // System ID 7 is shared by NTFS and exFAT, so the name field tells them apart;
                // NTFS leaves the result null, and every other combination gets
                // UnknownFileSystemParser.
                if ((partition.SystemId() == NTFS_SYSTEM_ID) && partitionType.equals(NTFS_PARTITION_ID))
                {
                        // NTFS partitions get no parser.
                }
                else if ((partition.SystemId() == NTFS_SYSTEM_ID) && partitionType.equals(EXFAT_PARTITION_ID))
                {
                        result = new ExFatParser();
                }
                else
                {    
                        result = new UnknownFileSystemParser();
                }

                return result;
            }
	}
	
	/**
	 * Adds 10 per call until 90 is reached, then stays there; the ninth call reports 90 and the
	 * tenth still reports 90.
	 */
	private static void UpdateAnalysisProgress (IActionPerformedListener listener)
	{
		if (__AnalysisProgress < 90)
			__AnalysisProgress += 10;
		
		if (listener != null)
			listener.ActionPerformed(__AnalysisProgress);
	}
	
        /**
         * Reads the 128-byte GPT entry at the given offset, whose fields at 32 and 40 are the
         * first and last LBA, then checks bytes 3 to 7 of the first sector of that range against a
         * five-byte signature. A match gives a type 7 partition covering the inclusive range:
         * first 2048 and last 4095 give 2048 sectors. A failed read or mismatch gives null.
         */
        private static Partition CheckExFat(ByteBuffer buf, ATADisk disk, int offset) throws ATADeviceException
        {
            long firstLBA = buf.getLong(32 + offset);
            long lastLBA = buf.getLong(40 + offset);
            try (CopyBuffer partitionStartSector = disk.ReadSectors(1, firstLBA, 1, IOMode.DMA, 40000, false))
            {
                if (partitionStartSector.Result().DiskResult() != DiskResult.Ok)
                    return null;
                partitionStartSector.Buffer().rewind();
                byte[] temp = new byte[5];
                byte[] should = new byte[] { 0x45, 0x58, 0x46, 0x41, 0x54 };
                partitionStartSector.Buffer().position(3);
                partitionStartSector.Buffer().get(temp, 0, 5);
                if (Arrays.equals(temp, should))
                {
                    return new Partition(null, NTFS_SYSTEM_ID, firstLBA, lastLBA - firstLBA + 1);
                }
                return null;
            }
        }
        
	/**
	 * Determines the file systems on the disk.
	 * 
	 * @param disk The disk object to be analyzed.
         * @throws DalmeTix.ATADeviceException
	 */ 
	private static ArrayList<FileSystem> AnalyzePartitions (BootRecord bootRecord, ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException
	{            
            
            
            ArrayList<FileSystem> fileSystems = new ArrayList<>();
            
            if (bootRecord.Partitions().length > 0)
            {
                Partition firstPartition = bootRecord.Partitions()[0];
                // A first entry of type 0xEE marks a protective MBR; on this path the other MBR
                // entries are never analyzed.
                if (firstPartition.SystemId() == GPT_SYSTEM_ID)
                {
                    // LBA 1 holds the GPT header; if it fails validation, an empty list is
                    // returned.
                    try (CopyBuffer gptHeader = disk.ReadSectors(1, 1, 1, IOMode.DMA, 40000, false))
                {
                    if (!ValidateGPT(gptHeader.Buffer()))
                    {
                        return fileSystems;
                    }
                }
                // One sector at LBA 2 holds four 128-byte entries when sectors are 512 bytes,
                // hence k runs from 0 to 3.
                try (CopyBuffer partitionEntries = disk.ReadSectors(1, 2, 1, IOMode.DMA, 40000, false))
                {
                    for (int k = 0; k < 4; ++k) {

                        Partition partition;
                        // The first entry found to be exFAT ends the method with at most that one
                        // file system; if its parser throws, the error is logged and later entries
                        // are still probed.
                        if ((partition = CheckExFat(partitionEntries.Buffer(), disk, k * 128)) != null) {

                            IFileSystemParser exFatParser = new ExFatParser();
                            
                            try 
                            {
                                FileSystem fileSystem = exFatParser.Parse(disk, partition);
                                if (fileSystem != null) 
                                {
                                    fileSystems.add(fileSystem);
                                }
                                
                                return fileSystems;
                            } 
                            catch(Throwable ex)
                            {
                                    AtolaLogger.WriteUnexpected(ex);
                            }
                        }
                    }
                }
                    
                    // The GPT path always returns here, even when no exFAT entry was found.
                    return fileSystems;
                }
            }
                  	
            for (Partition partition : bootRecord.Partitions())
            {
                // Progress advances once per partition, extended ones included.
                UpdateAnalysisProgress(listener);
                if (partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID ||
                    partition.SystemId() == DOS_EXTENDED_PARTITION_SYSTEM_ID) // Extended boot records encountered.
                {        
                    // The extended boot record sits at the extended partition's starting sector.
                    BootRecord extendedBootRecord = ReadBootRecord(disk, partition);
                    // A boot record already read in this chain is not analyzed again.
                    if (!__VisitedBootRecordLBAs.add(extendedBootRecord.LBA()))
                        continue;
                    // This code allows double EBR and MBR analysis.
                    __BootRecords.add(extendedBootRecord);
                    // Gives partitions inside the new record their offset before recursion,
                    // because DetermineFileSystemParser reads them by relative starting sector.
                    long offset = GetAbsolutePartitionLBA(partition);
                    extendedBootRecord.SetOffsetToAllPartitions(offset);
                    
                    // Recursion handles further extended entries in the chain, with the visited
                    // set bounding it.
                    ArrayList<FileSystem> fileSystemsInEBR = AnalyzePartitions(extendedBootRecord, disk, true, listener);
                    if (!fileSystemsInEBR.isEmpty())
                        fileSystems.addAll(fileSystemsInEBR);
                }
                else
                {	// Analyzing the file systems in this partition.
                    
                    // With parsePartitions false every partition gets UnknownFileSystemParser;
                    // every call in this class passes true.
                    IFileSystemParser fileSystemParser = parsePartitions ? 
                            DetermineFileSystemParser(disk, partition) : new UnknownFileSystemParser();
                    
                    // Null arrives only for an empty partition or an NTFS match.
                    if (fileSystemParser != null)
                    {
                        FileSystem fileSystem = fileSystemParser.Parse(disk, partition);
                        if (fileSystem != null)
                        {
                            fileSystems.add(fileSystem);
                        }
                    }
                }
            }
            
            return fileSystems;

	}
	
        /**
         * Called only for types 0x05 and 0x0F: a 0x0F partition uses its own starting sector, any
         * other uses the absolute sector of its DOS extended parent.
         */
        private static long GetAbsolutePartitionLBA(Partition partition)
        {
            return partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID ? partition.StartingSector() : partition.AbsoluteSectorOfDosExtendedParentPartition();
        }
        
        /**
         * Reads the eight signature bytes from the buffer's current position, so the header buffer
         * must start there at offset 0.
         */
        private static boolean ValidateGPT(ByteBuffer buffer)
        {
            byte[] sign = new byte[8];
            buffer.get(sign, 0, 8);
            if (! new String(sign, Charsets.US_ASCII).equals("EFI PART"))
            {
                
                return false;
            }
            // The header must say it lies at LBA 1, place its entries at LBA 2 and use 128-byte
            // entries, matching the fixed reads in AnalyzePartitions and the stride CheckExFat
            // uses.
            if (buffer.getLong(24) != 1)  return false;
            if (buffer.getLong(72) != 2)  return false;
            if (buffer.getInt(84) != 128) return false;
            return true;
        }
        
	/**
	 * Analyzes the given disk and determines the Partition Table and the File Systems on it. 
	 * @param disk The disk to parse.
         * @throws DalmeTix.ATADeviceException
	 */
	public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions) throws ATADeviceException
	{
		// A null listener makes UpdateAnalysisProgress skip notification while still counting.
		return Analyze(disk, parsePartitions, null);
	}
	
	/**
	 * Analyzes the disk and returns the parsing result. 
	 *  
	 * @param disk The disk to parse.
	 * @param listener The listener to be notified for the progress of analysis.
         * @throws DalmeTix.ATADeviceException
	 */
	public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException
	{
		if (disk == null)
			throw new IllegalArgumentException("disk");
		
		// The reset must come before any reading, since AnalyzePartitions appends to these static
		// collections.
		__AnalysisProgress = 0;
		__BootRecords = new ArrayList<BootRecord>();
		__VisitedBootRecordLBAs = new HashSet<>();
		
		// Add the boot records found in the Master Boot Record.	
		BootRecord masterBootRecord = ReadBootRecord(disk, null);
		__BootRecords.add(masterBootRecord);			
		// Marking LBA 0 visited makes an extended record that points back to the master boot
		// record be skipped.
		__VisitedBootRecordLBAs.add(masterBootRecord.LBA());
		
		// An unreadable boot record anywhere in the chain throws from here and no result is
		// returned.
		ArrayList<FileSystem> fileSystems = AnalyzePartitions(masterBootRecord, disk, true, listener);                        
                
		FileSystem[] res = Helper.ConvertToArray(fileSystems, FileSystem.class);                    
                
                
                BootRecord[] bootRecords = Helper.ConvertToArray(__BootRecords, BootRecord.class);
                
                // The constructor rejects null arrays, and both conversions produce arrays even
                // for empty lists.
                FileSystemsWithBootRecords result = new FileSystemsWithBootRecords(res, bootRecords);                                               
                                                
		return result;
	}
        
        /**
         * Not implemented; always returns null.
         */
        public static Block[] GetBlocks(FileSystemsWithBootRecords fsParsingResult)
        {
            return null;
        }	

	/**
	 * Reads the boot record at the starting sector of the given partition, or the
	 * Master Boot Record at LBA 0 when no partition is given.
	 * 
	 * @param disk A reference to the disk on which the record is located.
         * @throws DalmeTix.ATADeviceException If the sector cannot be read.
	 */
	public static BootRecord ReadBootRecord(ATADisk disk, Partition partition) throws ATADeviceException
	{
		if (disk == null)
			throw new IllegalArgumentException("disk");
		
		BootRecord result = null;
		
		// Find out which LBA to use as a parent of this boot record. 
                long LBA = ((partition == null) ? 0 : partition.StartingSector());
                
		// Exactly one sector, the boot record itself.
		Block mbrBlock = new Block(LBA, 1);
		
                try (CopyBuffer buffer = disk.ReadSectors(1, mbrBlock.LBA(), (int)mbrBlock.Count(), IOMode.DMA, 40000, false))
                {
                    DiskResultWithData firstSectorResult = buffer.Result();
                    
                    // A failed read throws with the result name, so Analyze fails for an
                    // unreadable extended record as well as for the master one.
                    if (!firstSectorResult.DiskResult().equals(DiskResult.Ok))
                            throw new ATADeviceException("DiskAnalyzer.ReadBootRecord: MBR cannot be read. " + firstSectorResult.DiskResult().name());
		
		
                    // The partition is passed as parent, so entries of an extended record can
                    // reach it when offsets are set.
                    result = new BootRecord(buffer.Buffer(), LBA, partition, disk);

                }
                return result;
	}
}
