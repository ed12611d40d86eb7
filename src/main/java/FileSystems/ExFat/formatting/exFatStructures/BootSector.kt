/*
 * Builds the exFAT main boot sector for a volume and serialises it into one device sector. Create
 * derives the FAT and cluster-heap layout from the volume length and cluster size, with 512-byte
 * sectors and a FAT starting 128 sectors in. The root directory cluster stays 0 until
 * SetFirstClusterOfRootDirectory is called. GetProcessedSectors writes whatever value is set at
 * that moment, field by field, in little-endian order.
 */
package fileSystems.exFat.formatting.exFatStructures

import com.google.common.primitives.Longs

import common.CurrentUnixSeconds
import common.extensions.putUByte
import common.extensions.putULong
import common.extensions.putUInt
import common.extensions.putUShort

import fileSystems.exFat.formatting.DivRoundUp
import fileSystems.exFat.formatting.RoundUp

import java.nio.ByteBuffer
import java.util.zip.CRC32

// Boot Region of Volume
class BootSector private constructor(
    val JumpBoot: ByteArray,
    val FileSystemName: ByteArray,
    val MustBeZero: ByteArray,
    val PartitionOffset: ULong,
    val VolumeLength: ULong,
    val FatOffset: UInt,
    val FatLength: UInt,
    val ClusterHeapOffset: UInt,
    val ClusterCount: UInt,
    var FirstClusterOfRootDirectory: UInt,
    val VolumeSerialNumber: UInt,
    val FileSystemRevision: UShort,
    val VolumeFlags: UShort,
    val BytesPerSectorShift: UByte, // Формула расчёта размера сектора: 1 << BytesPerSectorShift
    val SectorsPerClusterShift: UByte, // Формула расчёта числа секторов в кластере: 1 << SectorsPerClusterShift
    val NumberOfFats: UByte,
    val DriveSelect: UByte,
    val PercentInUse: UByte,
    val Reserved: ByteArray,
    val BootCode: ByteArray,
    val BootSignature: UShort
    ) : ExFatStructure() {

    companion object {
        private const val SECTOR_BITS = 9
        private fun GetSectorSize(): Int = 1 shl SECTOR_BITS
        /**
         * With 512-byte sectors the FAT alignment comes to 65536 bytes, which is 128 sectors, and
         * that becomes the FAT offset.
         */
        private fun GetAlignment(): Int = 128 * GetSectorSize() // FAT alignment in bytes

        /**
         * Each FAT entry holds a 4-byte cluster number, so the FAT size in bytes is four times the
         * cluster count.
         */
        private const val CLUSTER_NUMBER_SIZE = 4

        /**
         * Returns the exponent i only when the number is an exact power of two; any other input
         * yields -1.
         */
        private fun Logarithm2(number: Int): Int {
            for (i in 0..63)
                if (number == 1 shl i)
                    return i
            return -1
        }

        // CRC32 от текущего времени в секундах
        private fun GetVolumeSerialNumber(): UInt {
            val crc32 = CRC32()
            // Guava's Longs.toByteArray gives the 8 big-endian bytes of the seconds; CRC32.value
            // fits in 32 bits, so toUInt keeps all of it.
            crc32.update(Longs.toByteArray(CurrentUnixSeconds()))
            return crc32.value.toUInt()
        }

        const val START_DATA_CLUSTER = 2 // Номер первого кластера, доступного для размещения файлов и папок

        fun Create(
            volumeStartSector: ULong,
            volumeLengthInSectors: ULong,
            sectorsPerCluster: Int,
            volumeSerialNumber: UInt = GetVolumeSerialNumber()): BootSector {

            val spcBits = Logarithm2(sectorsPerCluster)
            val clusterSizeInBytes = GetSectorSize() shl spcBits

            val volumeLengthInBytes = volumeLengthInSectors.toLong() * GetSectorSize()
            val clustersMax = volumeLengthInBytes / clusterSizeInBytes

            val fatStartSector = GetAlignment() / GetSectorSize() // Смещение FAT от начала тома в секторах
            // Example: 1,048,576 sectors with 8 sectors per cluster gives spcBits 3, 4096-byte
            // clusters, clustersMax 131072 and fatSectors 524288 / 512 = 1024; fatStartSector +
            // fatSectors = 1152 is already a multiple of 8, so fatSectorCount stays 1024.
            val fatSectors = DivRoundUp(clustersMax * CLUSTER_NUMBER_SIZE, GetSectorSize()) // длина FAT в секторах

            // FatSectorCount
            val fatSectorCount = RoundUp(fatStartSector + fatSectors, 1 shl spcBits) - fatStartSector

            // Rounding the FAT end up to a cluster multiple makes the heap start cluster-aligned,
            // so the shift on the next line is exact; in the example the heap starts at sector
            // 1152 and clusterCount is 131072 - 144 = 130928.
            val clusterHeapOffset = fatStartSector + fatSectorCount
            val clusterCount = clustersMax - ((fatStartSector + fatSectorCount) shr spcBits)

            return BootSector(
                JumpBoot = byteArrayOf(0xEB.toByte(), 0x76, 0x90.toByte()),
                FileSystemName = "EXFAT   ".toByteArray(Charsets.US_ASCII), // 8 bytes
                MustBeZero = ByteArray(53), // 53 zero bytes

                PartitionOffset = volumeStartSector,
                VolumeLength = volumeLengthInSectors,

                FatOffset = fatStartSector.toUInt(),
                FatLength = fatSectorCount.toUInt(), // Длина FAT в секторах

                ClusterHeapOffset = clusterHeapOffset.toUInt(),

                ClusterCount = clusterCount.toUInt(), // Количество кластеров в куче (под файлы)
                FirstClusterOfRootDirectory = 0u, // Заполняется позже через SetFirstClusterOfRootDirectory
                VolumeSerialNumber = volumeSerialNumber,
                FileSystemRevision = 0x0100.toUShort(),
                VolumeFlags = 0u, // Флаг ActiveFat, например, ставим равным 0
                BytesPerSectorShift = SECTOR_BITS.toUByte(),
                SectorsPerClusterShift = spcBits.toUByte(),
                NumberOfFats = 1u,
                DriveSelect = 0x80u,
                PercentInUse = 0x00u,
                Reserved = ByteArray(7),
                BootCode = ByteArray(390),
                BootSignature = 0xAA55.toShort().toUShort()
                )
        }
    }

    /**
     * Heap clusters are numbered from START_DATA_CLUSTER, so 3 clusters ahead of the root
     * directory gives 5; call this before GetProcessedSectors.
     */
    fun SetFirstClusterOfRootDirectory(clusterCountBeforefRootDirectory: Int) {
        FirstClusterOfRootDirectory = (START_DATA_CLUSTER + clusterCountBeforefRootDirectory).toUInt()
    }

    /**
     * The field sizes add up to 512 bytes (3+8+53+8+8+6×4+2+2+5×1+7+390+2), so the signature lands
     * at offsets 510–511 as bytes 55 AA.
     */
    override fun GetProcessedSectors(deviceSectorSize: Int) = sequenceOf(
            AllocateBuffer(deviceSectorSize) {
                it.put(JumpBoot)
                it.put(FileSystemName)
                it.put(MustBeZero)
                it.putULong(PartitionOffset)
                it.putULong(VolumeLength)
                it.putUInt(FatOffset)
                it.putUInt(FatLength)
                it.putUInt(ClusterHeapOffset)
                it.putUInt(ClusterCount)
                it.putUInt(FirstClusterOfRootDirectory)
                it.putUInt(VolumeSerialNumber)
                it.putUShort(FileSystemRevision)
                it.putUShort(VolumeFlags)
                it.putUByte(BytesPerSectorShift)
                it.putUByte(SectorsPerClusterShift)
                it.putUByte(NumberOfFats)
                it.putUByte(DriveSelect)
                it.putUByte(PercentInUse)
                it.put(Reserved)
                it.put(BootCode)
                it.putUShort(BootSignature)
            })
}
