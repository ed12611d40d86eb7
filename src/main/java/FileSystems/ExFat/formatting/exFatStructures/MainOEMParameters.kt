package fileSystems.exFat.formatting.exFatStructures

/**
 * OEM parameters region built by ZeroExFatStructure(1); MainBootChecksum sums its sectors.
 */
class MainOEMParameters : ZeroExFatStructure(1)
