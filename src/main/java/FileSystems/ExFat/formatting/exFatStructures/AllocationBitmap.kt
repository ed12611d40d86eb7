package fileSystems.exFat.formatting.exFatStructures

import common.extensions.SetBit
import fileSystems.exFat.formatting.DivRoundUp
import java.nio.ByteBuffer
import kotlin.sequences.sequence

class AllocationBitmap(private val clusterCount: UInt) :
    ExFatClusteredStructure(GetSizeInBytes(clusterCount).toLong()) {
    // Number of clusters at the start of the bitmap that are marked as allocated.
    private var firstOccupiedClusterCount = 0

    fun SetFirstOccupiedClusterCount(firstOccupiedClusterCount: Int) {
        this.firstOccupiedClusterCount = firstOccupiedClusterCount
    }

    /**
     * The first sector carries every occupied bit, so those bits must fit in one sector; the
     * sectors after it only pad the bitmap to its sector-aligned size.
     */
    override fun GetProcessedSectors(deviceSectorSize: Int): Sequence<ByteBuffer> = sequence {
        val sectorCount = GetSectorCountToFormat(clusterCount, deviceSectorSize)
        yield(
            AllocateBuffer(deviceSectorSize) { buffer ->
                buffer.put(GetOccupiedClusters())
            })
        // If sectorCount is 0 or 1, repeat gets a non-positive count and adds nothing.
        repeat((sectorCount - 1).toInt()) {
            yield(AllocateBuffer(deviceSectorSize) { })
        }
    }

    /// <summary>
    /// Generates a byteArray, where each bit represents an allocated cluster (with value 1).
    /// The clusters are sorted in the same order as they are located in the bitmap structure.
    /// </summary>
    internal fun GetOccupiedClusters(): ByteArray {
        val occupiedClusters = ByteArray(GetSizeInBytes(firstOccupiedClusterCount.toUInt()).toInt())
        for (clusterNumber in 0 until firstOccupiedClusterCount)
        {
            // Cluster n maps to byte n / 8, bit n % 8; for example, cluster 10 lands in byte 1,
            // bit 2.
            val offsetInArray = clusterNumber / Byte.SIZE_BITS
            val offsetInByte = clusterNumber.rem(Byte.SIZE_BITS)
            occupiedClusters[offsetInArray] = occupiedClusters[offsetInArray].SetBit(offsetInByte)
        }
        return occupiedClusters
    }

    companion object {
        /// <summary>Gets the size of the bitmap in bytes.</summary>
        private fun GetSizeInBytes(clusterCount: UInt): UInt {
            // Rounds up to whole bytes: 9 clusters give (9 + 7) / 8 = 2 bytes.
            return (clusterCount + (Byte.SIZE_BITS - 1).toUInt()) / Byte.SIZE_BITS.toUInt()
        }

        /// <summary>
        /// Gets the size of the allocation bitmap structure in sectors.
        /// </summary>
        /// <param name="deviceSectorSize">Sector size to align to.</param>
        /// <returns>Size of the structure in sectors.</returns>
        fun GetSectorCountToFormat(clusterCount: UInt, deviceSectorSize: Int): Long {
            val sizeInBytes = GetSizeInBytes(clusterCount).toLong()
            return DivRoundUp(sizeInBytes, deviceSectorSize)
        }
    }
}
