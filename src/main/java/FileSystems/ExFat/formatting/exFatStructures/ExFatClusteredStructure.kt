/*
 * Structures sized in bytes report how many whole clusters they occupy, rounding a partial cluster
 * up.
 */
package fileSystems.exFat.formatting.exFatStructures

import fileSystems.exFat.formatting.DivRoundUp

abstract class ExFatClusteredStructure(val SizeInBytes: Long): ExFatStructure() {
    fun GetClusterCount(sectorsPerCluster: Int, deviceSectorSize: Int) = DivRoundUp(SizeInBytes, sectorsPerCluster * deviceSectorSize).toInt()
}
