package fileSystems.exFat.formatting.exFatStructures

/**
 * Reserved region built by ZeroExFatStructure(1); MainBootChecksum sums its sectors too.
 */
class MainReserved : ZeroExFatStructure(1)
