package FileSystems;

import DalmeTix.ATADisk;

import Common.Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Partition table of one boot record sector. It is either the four MBR/EBR entries or, for an
 * exFAT boot sector at the start of the disk, a single whole-disk partition.
 */
public class BootRecord
{
	/**
	 * Each entry is 16 bytes. Entry i sits at 446 + 16*i; for example, entry 2 starts at 478, with
	 * its system id at 482, start at 486 and count at 490.
	 */
	private static final int PARTITIONS_OFFSET = 446;
	private static final int PARTION_RECORD_SIZE = 16;
	
	private ArrayList<Partition> __Partitions;
	
	/**
	 * The logical block address of this boot record.
	 */
	private long __LBA;	
	
	/**
	 * @param firstSectorData Data of the first sector of the boot record.
	 * @param disk The disk that is under analysis. 
	 */
	public BootRecord (ByteBuffer firstSectorData, long LBA, Partition parent, ATADisk disk)  
        {
            // Every entry offset up to 446 + 3*16 + 15 = 509 must lie inside the sector.
            if (firstSectorData == null || firstSectorData.capacity() < 512)
                    throw new IllegalArgumentException("firstSectorData");

            __LBA = LBA;
                    
            __Partitions = new ArrayList<>();
            // All multi-byte fields in the sector are little-endian.
            firstSectorData.order(ByteOrder.LITTLE_ENDIAN);
            
            firstSectorData.position(0);
            
            byte[] exFat = new byte[]{(byte) 0xeb, 0x76, (byte) 0x90, 0x45, 0x58, 0x46, 0x41, 0x54};
            // ByteBuffer.equals compares only the remaining bytes, so the limit is set to 8 to
            // compare the first eight bytes against the signature.
            if (firstSectorData.position(0).limit(8).equals(ByteBuffer.wrap(exFat)))
            {               
                // Restores the full limit. Without this, the absolute read at 72 would fail
                // because the limit is still 8.
                firstSectorData.clear();
                
                long sectorsCount = firstSectorData.getLong(72);
                // The whole disk becomes one partition starting at sector 0, with the count read
                // from offset 72 and no parent.
                __Partitions.add(new Partition(null, (byte) 7, 0, sectorsCount)); 
            }
            else 
            {
                // Undoes the limit of 8 set by the signature check before the absolute reads
                // below.
                firstSectorData.clear();

                int offset;

                for (int i = 0; i < 4; ++i)
                {
                        offset = PARTITIONS_OFFSET + i * PARTION_RECORD_SIZE;

                        byte systemId = firstSectorData.get(offset + 4);

                        if (systemId == DiskAnalyzer.GPT_SYSTEM_ID)
                        {
                            // A GPT protective entry is kept only as a marker with zero start and
                            // count. The analyzer reads the real GPT entries itself.
                            Partition partition = new Partition(parent, systemId, 0, 0);
                            __Partitions.add(partition);
                        }
                        else
                        {
                            long startingSector = Helper.ToUInt(firstSectorData.getInt(offset + 8));

                            // The start is read as unsigned, so a start of 2^31 or more is kept.

                            long sectorCount = Helper.ToUInt(firstSectorData.getInt(offset + 12));

                            // Empty entries and counts larger than the whole disk are left out of
                            // the list.
                            if ((sectorCount > 0) && (disk.SectorCount() >= sectorCount))
                            {
                                    Partition partition = new Partition(parent, systemId, startingSector, sectorCount);
                                    __Partitions.add(partition);
                            }
                        }
                }
            }
	}
	
        /**
         * <p>
         * Sets the offset of all the partitions contained within this boot record.
         * Extended partitions get the given offset; the other partitions get the
         * starting sector of their parent partition.
         * </p>
         * 
         * @param offset The offset to be used for the extended partitions.
         */
        void SetOffsetToAllPartitions(long offset)
        {
            for (Partition partition : __Partitions)
            {
                if (partition.IsExtendedPartition())
                {
                    partition.SetOffset(offset);
                }
                else
                {
                    partition.SetOffset(partition.Parent() == null ? 0 : partition.Parent().StartingSector());
                }
            }
        }
        
	public Partition[] Partitions()
	{
	    return Helper.ConvertToArray(__Partitions, Partition.class); 
	}
	
        /**
         * @return True if this boot record is not the Master Boot Record.
         */
	public boolean IsExtendedBootRecord()
	{
	    return __LBA > 0;
	}

        /**
         * @return True if this boot record is the Master Boot Record.
         */
	public boolean IsMasterBootRecord()
	{
	    return __LBA == 0;
	}

        /**
         * @return The logical block address of this boot record on the disk.
         */
	public long LBA()
	{
	    return __LBA;
	}
}
