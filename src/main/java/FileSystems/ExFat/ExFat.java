/*
 * Wraps an exFAT volume on an ATA disk or block device. ReadBootSector loads the file system
 * through the de.zalteno exFAT library, and the properties and GetOrCreateFile then work on its
 * root directory. FormatDriveDebug lays out a new volume directly: an MBR with one partition
 * entry, a boot region built from a template file plus computed geometry and checksum, FAT chains
 * for the bitmap, upcase table and root directory, the allocation bitmap, an upcase table loaded
 * from a file, and a root directory holding label, bitmap and upcase entries. The checksum helpers
 * perform the exFAT rotate-and-add boot checksum, which skips the volume flags and percent-in-use
 * bytes.
 */
package FileSystems.ExFat;

import DalmeTix.ATADisk;

import FileSystems.BlockDevice.ATADiskBlockDevice;
import FileSystems.FileSystem;
import FileSystems.Partition;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.exfat.ExFatFileSystem;
import de.zalteno.fs.exfat.ExFatSuperBlock;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExFat extends FileSystem
{
    private final ATADisk            __Disk;
    private final ATADiskBlockDevice __BlockDevice;
    private final Partition          __Partition;

    private ExFatFileSystem __FileSystem;

    public ExFat(ATADisk disk, Partition partition)
    {
        // The partition's start and sector count go to the base class. A disk is wrapped in a new
        // ATADiskBlockDevice so that the library can read through it.
        super(partition.StartingSector(), partition.SectorCount());
        if (partition == null)
            throw new IllegalArgumentException("partition");
        if (disk == null)
            throw new IllegalArgumentException("disk");

        __Disk = disk;
        __BlockDevice = new ATADiskBlockDevice(disk);
        __Partition = partition;
    }

    public ExFat(ATADiskBlockDevice blockDevice, Partition partition)
    {
        super(partition.StartingSector(), partition.SectorCount());
        if (partition == null)
            throw new IllegalArgumentException("partition");

        // This form is built from a block device alone, so no disk is kept and __Disk stays null.
        __Disk = null;
        __BlockDevice = blockDevice;
        __Partition = partition;
    }

    // UTILS

    private static byte[] LongTo4ByteArray(long value)
    {
        // From lowest byte to greatest byte
        // To swap - reverse order of bytes
        byte[] arr =
                {
                        (byte) (value >>> 0),
                        (byte) (value >>> 8),
                        (byte) (value >>> 16),
                        (byte) (value >>> 24),
                        (byte) (value >>> 32),
                        (byte) (value >>> 40),
                        (byte) (value >>> 48),
                        (byte) (value >>> 56),
                };
        // Holds all eight bytes of the value, least significant first, e.g. 0x800 gives 00 08 00
        // 00 00 00 00 00. Callers pick the bytes each field needs.
        return arr;
    }

    /**
     * Checksums eleven 512-byte sectors. Only sector 0 takes bytes from data, as far as data
     * reaches. Every other position reads as zero except offsets 0x1FE and 0x1FF, which read 0x55
     * and 0xAA. Each byte updates a 32-bit sum.
     */
    public static int ComputeChecksum(byte[] data)
    {
        long checksum = 0;
        for (int i = 0; i < 11; i++)
        {
            for (int j = 0; j < 512; j++)
            {
                if (j == 0x6A || j == 0x6B || j == 0x70)
                    continue;

                byte val = 0;
                if (i <= 0 && j < data.length)
                    val = data[j];
                else if (j == 0x1FE)
                    val = 0x55;
                else if (j == 0x1FF)
                    val = (byte)0xAA;

                // Shifting left by 31 and right by 1 and then masking to 32 bits rotates the sum
                // right by one bit, e.g. 0x00000001 becomes 0x80000000. The unsigned byte value is
                // then added and the sum wrapped to 32 bits.
                checksum = ((((checksum << 31) & 0xFFFFFFFFL) | ((checksum >>> 1L) & 0xFFFFFFFFL)) & 0xFFFFFFFFL) + (val & 0xFF);
                checksum &= 0xFFFFFFFFL;
            }
        }

        return (int) (checksum & 0xFFFFFFFFL);
    }
    /**
     * Reads the first 5632 bytes, eleven sectors, by absolute index, so the buffer position does
     * not matter. Offsets 0x6A, 0x6B and 0x70 are skipped only once, in the first sector.
     */
    private static int ComputeChecksum(ByteBuffer buffer)
    {
        if (buffer.capacity() < 5632)
            throw new IllegalArgumentException("buffer");

        long checksum = 0;
        for (int i = 0; i < 5632; i++)
        {
            if (i == 0x6A || i == 0x6B || i == 0x70)
                continue;

            checksum = ((((checksum << 31) & 0xFFFFFFFFL) | ((checksum >>> 1L) & 0xFFFFFFFFL)) & 0xFFFFFFFFL) + (buffer.get(i) & 0xFF);
            checksum &= 0xFFFFFFFFL;
        }

        return (int) (checksum & 0xFFFFFFFFL);
    }

    /**
     * Returns the index of the lowest set bit, which for a power of two is its base-2 exponent: 8
     * sectors per cluster gives 3. A value of zero has no set bit and throws.
     */
    private static byte GetBitNumber(long value) throws IOException
    {
        for (int i = 0; i < 64; i++)
        {
            if ((value & (1 << i)) > 0)
                return (byte)i;
        }

        throw new IOException("GetBitNumber() fails");
    }

    /**
     * Assumes 512-byte sectors throughout: every byte address is a sector number times 512. FAT,
     * data and root positions are sector numbers relative to the partition, which starts at sector
     * 2048. BootSectorTemplate.bin and UpCase.bin are read from the working directory.
     * sectorsPerCluster is stored as an exponent, so it must be a power of two.
     */
    public static void FormatDriveDebug(ATADisk disk, int sectorsPerCluster) throws IOException
    {
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        ATADiskBlockDevice blockDevice = new ATADiskBlockDevice(disk);

        // Information about disk
        long diskSectorCount = disk.SectorCount();

        // Partition Information
        long partitionStartSector = 2048;
        // Leaves 2048 sectors free at both ends of the disk. Example: with 1,000,000 disk sectors
        // and 8 sectors per cluster, 995,904 sectors are available. The FAT takes ceil(124,488 /
        // 128) = 973 sectors, data starts at 2048 + 973 + 1 = 3022, and there are (995,904 − 3022)
        // / 8 − 1 = 124,109 clusters.
        long availableSectors = diskSectorCount - partitionStartSector - partitionStartSector;
        long fatStartSector = 2048;
        long fatSectorCount = (long) Math.ceil((availableSectors / sectorsPerCluster) / 128.0);
        long dataStartSector = fatStartSector + fatSectorCount + 1;
        long clusterCount = ((availableSectors -  dataStartSector) / sectorsPerCluster) - 1; // One cluster reserved
        // The bitmap needs one bit per cluster. In the example, 124,109 / 8 bytes over 4096-byte
        // clusters rounds up to 4 clusters. The 6144-byte upcase table needs 2 clusters. Cluster
        // numbering starts at 2, so the root directory lands at cluster 2 + 4 + 2 = 8.
        long bitmapClusterCount = (long)Math.ceil(clusterCount / 8.0 / (sectorsPerCluster * 512));
        long upCaseClusterCount = (long)Math.ceil((12 * 512) / (double)(sectorsPerCluster * 512));
        long rootDirectoryCluster = 2 + bitmapClusterCount + upCaseClusterCount;

        // In the example: 2048 + 973 + 1 + 124,109 × 8 = 995,894 sectors.
        long partitionSectorCount = fatStartSector + fatSectorCount + 1 + (clusterCount * sectorsPerCluster);

        // Write partition entry
        byte[] startLBA = LongTo4ByteArray(partitionStartSector);
        byte[] LBAcount = LongTo4ByteArray(partitionSectorCount);
        // Sixteen-byte entry with partition type 0x07, written into the first of the four MBR
        // partition slots at offset 446.
        byte[] partitionEntry = new byte[]
        {
                0x00, // Boot sign
                (byte)0x20, (byte)0x21, 0x00, // CHS of first sector
                0x07, // Partition type
                (byte)0xfe, (byte)0xff, (byte)0xff, // CHS of last sector
                startLBA[0], startLBA[1], startLBA[3], startLBA[3], // LBA of first sector
                LBAcount[0], LBAcount[1], LBAcount[2], LBAcount[3] // Number of sectors
        };
        byte[] signature = new byte[]{(byte)0x55, (byte)0xAA};

        // Write to disk MBR structure
        ByteBuffer mbr = ByteBuffer.allocateDirect(512);
        byte[] bootstrap_part = new byte[]{(byte)0xC1, (byte)0xC0, (byte)0xD4, 0x5F};
        // Fills offsets 440, 446 and 510 of an otherwise zeroed sector. The 0x55 0xAA pair at 510
        // is the MBR boot signature.
        mbr.position(440);
        mbr.put(bootstrap_part);
        mbr.position(446);
        mbr.put(partitionEntry);
        mbr.position(510);
        mbr.put(signature);
        mbr.rewind();
        blockDevice.write(0, mbr);

        // Write backup and main EXFAT boot sector
        FileInputStream templateStream = new FileInputStream("./BootSectorTemplate.bin");
        // 11 << 9 = 5632 bytes, the eleven sectors ahead of the checksum sector. Bytes the single
        // read does not fill stay zero.
        byte[] templateData = new byte[11 << 9];
        templateStream.read(templateData);
        templateStream.close();

        // Boot sector
        ByteBuffer bootSector = ByteBuffer.allocateDirect(0x1800);
        bootSector.order(ByteOrder.LITTLE_ENDIAN);
        bootSector.put(templateData);
        // Partition offset
        bootSector.putLong(0x40, partitionStartSector);
        // Partition length
        bootSector.putLong(0x48, partitionSectorCount);
        // Sector number of the first sector of the FAT
        bootSector.putInt(0x50, (int) (fatStartSector & 0xFFFFFFFF));
        // Number of sectors in the FAT
        bootSector.putInt(0x54, (int) (fatSectorCount & 0xFFFFFFFF));
        // Sector number of the first sector of the cluster heap.
        bootSector.putInt(0x58, (int) (dataStartSector & 0xFFFFFFFF));
        // Number of clusters in the cluster heap
        bootSector.putInt(0x5C, (int) (clusterCount & 0xFFFFFFFF));
        // First cluster root directory cluster
        bootSector.putInt(0x60, (int) (rootDirectoryCluster & 0xFFFFFFFF));
        // Volume serial number
        bootSector.putInt(0x64, 0xE0CB79EC);
        // Volume flags
        bootSector.putShort(0x6A, (short) 0);
        // Bytes per sector, as a power
        bootSector.put(0x6C, (byte) 0x09);
        // Sectors per cluster, as a power
        byte sectorsPerClusterBit = GetBitNumber(sectorsPerCluster);
        bootSector.put(0x6D, sectorsPerClusterBit);
        // Percent in use
        bootSector.put(0x70, (byte)0x00);
        // Fill checksums
        int checksum = ComputeChecksum(bootSector);
        bootSector.position(0x1600);
        // 128 copies of the 4-byte checksum fill exactly the 512-byte twelfth sector.
        for (int i = 0; i < (1 << 7); i++)
        {
            bootSector.putInt(checksum);
        }
        bootSector.rewind();
        // Write main boot sector
        blockDevice.write(partitionStartSector * 512, bootSector);
        // Rewind and write backup bootsector
        bootSector.rewind();
        // The backup boot region sits 12 sectors after the main one, directly after its twelve
        // sectors.
        blockDevice.write((partitionStartSector + 12) * 512, bootSector);

        // Writing FATs
        long currentFatSector = partitionStartSector + fatStartSector;
        ByteBuffer tempFatSector = ByteBuffer.allocateDirect(512);
        tempFatSector.order(ByteOrder.LITTLE_ENDIAN);
        // Very first entry shall be 0xf8, 0xff, 0xff, 0xff
        tempFatSector.putInt(0xFFFFFFF8);
        tempFatSector.putInt(0xFFFFFFFF);
        // Handle system files
        // Process bitmap file
        for (int i = 0; i < bitmapClusterCount; i++)
        {
            if (i == bitmapClusterCount - 1)
            {
                // Write last bitmap cluster
                tempFatSector.putInt(0xFFFFFFFF);
            }
            else
                // Write next cluster
                tempFatSector.putInt(i + 2 + 1);

            // A full sector holds 128 four-byte entries. It is written, and the buffer is reused
            // from the start.
            if (tempFatSector.position() == tempFatSector.capacity())
            {
                tempFatSector.rewind();
                blockDevice.write(currentFatSector * 512, tempFatSector);
                tempFatSector.rewind();

                currentFatSector++;
            }
        }
        // Process Upcase
        for (int i = 0; i < upCaseClusterCount; i++)
        {
            if (i == upCaseClusterCount - 1)
            {
                // Write last upcase cluster
                tempFatSector.putInt(0xFFFFFFFF);
            }
            else
                // Write next cluster
                tempFatSector.putInt((int)bitmapClusterCount + i + 2 + 1);

            if (tempFatSector.position() == tempFatSector.capacity())
            {
                tempFatSector.rewind();
                blockDevice.write(currentFatSector * 512, tempFatSector);
                tempFatSector.rewind();

                currentFatSector++;
            }
        }
        // Process root directory
        tempFatSector.putInt(0xFFFFFFFF);
        // Rewind and write to disk
        tempFatSector.rewind();
        blockDevice.write(currentFatSector * 512, tempFatSector);
        tempFatSector.rewind();

        // Process bitmap
        long currentBitmapSector = partitionStartSector + dataStartSector;
        ByteBuffer tempBitmapSector = ByteBuffer.allocateDirect(512);
        byte currentValue = 0;
        // Packs one bit per cluster, least significant bit first, and stores a byte after every 8
        // clusters. Index i stands for cluster i + 2. Indices below rootDirectoryCluster − 1 are
        // marked used, which covers clusters 2 through the root cluster: in the example that is
        // indices 0–6, giving a first byte of 0x7F.
        for (int i = 0; i < clusterCount; i++)
        {
            if (i != 0 && (i % 8) == 0)
            {
                // Put byte in sector
                tempBitmapSector.put(currentValue);
                currentValue = 0;
            }

            if (i != clusterCount - 1)
            {
                // Check that not last
                if (tempBitmapSector.position() == tempBitmapSector.capacity())
                {
                    // Write sector
                    tempBitmapSector.rewind();
                    blockDevice.write(currentBitmapSector * 512, tempBitmapSector);
                    tempBitmapSector.rewind();

                    currentBitmapSector++;
                }

                // Apply value 1 to bits which represents 'occupied' sectors by system data
                if (i < (rootDirectoryCluster - 1)) // Minus one to aligh root directory to sector boundary
                {
                    currentValue |= (byte) (1 << (i % 8));
                }
                else
                    // Else set to zero
                    currentValue |= (byte)(0 << (i % 8));
            }
            else
            {
                // The last index gets no bit of its own. If it is not on a byte boundary, i is
                // advanced to the next multiple of 8 and the partial byte is stored. The final
                // partial bitmap sector is then written.
                boolean flush8 = false;
                while (i % 8 != 0)
                {
                    currentValue |= (byte) (0 << (i % 8));
                    i++;
                    flush8 = true;
                }

                if (flush8)
                {
                    // Put single and last byte into sector
                    tempBitmapSector.put(currentValue);
                    currentValue = 0;
                }

                // Write last sector
                tempBitmapSector.rewind();
                blockDevice.write(currentBitmapSector * 512, tempBitmapSector);
                tempBitmapSector.rewind();

                break;
            }
        }

        // Load upcase table
        ByteBuffer upcaseTable = ByteBuffer.allocateDirect(12 * 512);
        FileInputStream fis = new FileInputStream("./UpCase.bin");
        for (int sectorIndex = 0; sectorIndex < 12; sectorIndex++)
        {
            byte[] tempSector = new byte[512];
            fis.read(tempSector);

            upcaseTable.put(tempSector);
        }
        fis.close();

        upcaseTable.rewind();
        blockDevice.write((partitionStartSector + dataStartSector + (bitmapClusterCount * sectorsPerCluster)) * 512, upcaseTable);

        // Creating root directory record
        byte[] bitmapDataLength = LongTo4ByteArray((long)Math.ceil((clusterCount + 2) / 8.0));
        byte[] firstUpcaseCluster = LongTo4ByteArray(2 + bitmapClusterCount);
        // Create volume label entry, label stored as UTF-16LE
        byte[] labelEntry = new byte[]
        {
                (byte)0x83, 0x09, // Size of this directory entry and volume label length
                0x1d, 0x04, 0x3e, 0x04,
                0x32, 0x04, 0x4b, 0x04,
                0x39, 0x04, 0x20, 0x00,
                0x42, 0x04, 0x3e, 0x04,
                0x3c, 0x04,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
        };
        // Image bitmap entry
        byte[] bitmapEntry = new byte[]
        {
                (byte)0x81, // Type
                0x00, // Flags
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // Reserved
                0x02, // First cluster
                0x00, 0x00, 0x00,
                // Data length
                bitmapDataLength[0], bitmapDataLength[1], bitmapDataLength[2], bitmapDataLength[3],
                bitmapDataLength[4], bitmapDataLength[5], bitmapDataLength[6], bitmapDataLength[7]
        };
        // Upcase table
        byte[] upcaseEntry = new byte[]
        {
                (byte)0x82, // Type
                0x00,
                0x00, 0x00, 0x0d, (byte)0xd3, 0x19, (byte)0xe6, 0x00, 0x00, 0x00, 0x00, 0x00, // Table checksum at offset 4
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                firstUpcaseCluster[0], firstUpcaseCluster[1], firstUpcaseCluster[2], firstUpcaseCluster[3],
                (byte)0xcc, // Size 0x0000000016cc
                0x16, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // Create root directory data
        ByteBuffer rootDirectory = ByteBuffer.allocateDirect(sectorsPerCluster << 9);

        rootDirectory.put(labelEntry);
        rootDirectory.put(bitmapEntry);
        rootDirectory.put(upcaseEntry);
        rootDirectory.rewind();

        // Data clusters are numbered from 2. In the example the root sits at absolute sector 2048
        // + 3022 + 6 × 8 = 5118.
        blockDevice.write((partitionStartSector + dataStartSector + ((rootDirectoryCluster - 2) * sectorsPerCluster)) * 512, rootDirectory);
    }

    // METHODS

    /**
     * Reads the ExFAT boot sector at the given sector number.
     * @param startSector an offset sector of ExFAT volume
     * @throws IOException reading exception
     */
    public void ReadBootSector(long startSector) throws IOException
    {
        // Must run before BootSector or GetOrCreateFile, which use the loaded file system without
        // a null check. Root returns null instead while nothing is loaded.
        __FileSystem = ExFatFileSystem.read(__BlockDevice, startSector, false);
    }

    // PROPERTIES

    public Partition Partition()
    {
        return __Partition;
    }

    public ExFatFileSystem FileSystem()
    {
        return __FileSystem;
    }

    public ExFatSuperBlock BootSector()
    {
        return __FileSystem.getBootSector();
    }

    public FsDirectory Root() throws IOException
    {
        if (__FileSystem == null) return null;
        return __FileSystem.getRoot();
    }

    public long StartingSector()
    {
        return __Partition.StartingSector();
    }

    // RESEARCH

    private void Prerequisites(FsFile file) throws IOException
    {
        // Both newly created and existing files pass through here, so each file returned has had
        // the same setup.
        file.setCached();
        file.readAllocatedChain();
    }

    private FsFile CreateFile(String name, long size) throws IOException
    {
        // Adds the entry to the root directory only. Returns null when no file system has been
        // loaded.
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("name");

        if (__FileSystem == null) return null;

        FsDirectoryEntry entry = __FileSystem.getRoot().addFile(name, size);
        FsFile file = entry.getFile();
        Prerequisites(file);

        return file;
    }

    /**
     * The name must have 1 to 255 characters, and the volume's cluster size must be exactly
     * 33554432 bytes (32 MiB); otherwise a typed exception is thrown. An existing root entry is
     * reused only when its length equals size. A missing entry is created with that size.
     */
    public FsFile GetOrCreateFile(String name, long size) throws IOException
    {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("name == null || name.length() == 0");

        if (name.length() > 255)
            throw new ExFATFileNameTooLongException("FileName can contain up to 255 symbols.");

        ExFatSuperBlock superblock = __FileSystem.getBootSector();
        if (superblock.getBytesPerCluster() != 33554432L)
            throw new ExFATForeginFormatException("Wrong cluster size. Please format disk using 65536 cluster size.");

        FsDirectory root = __FileSystem.getRoot();
        FsFile resultFile = null;

        if (root.hasEntry(name))
        {
            resultFile = root.getEntry(name).getFile();
            try
            {
                resultFile.readAllocatedChain();
            }
            catch (IOException ex)
            {
                // The original IOException is not kept as the cause; only the file name goes into
                // the message.
                throw new ExFatCannotReadClustersException("Something went wrong reading clusters for file: " + name);
            }

            if (resultFile.getLength() != size)
                throw new ExFATFileExistsOtherSizeException(
                                "node already exists, but " + resultFile.getLength() +
                                " bytes long, instead of " + size
                );

            Prerequisites(resultFile);
            return resultFile;
        }

        resultFile = CreateFile(name, size);

        return resultFile;
    }
}
