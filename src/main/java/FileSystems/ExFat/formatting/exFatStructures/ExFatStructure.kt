/*
 * Base for exFAT structures, fixing their byte order to little-endian.
 */
package fileSystems.exFat.formatting.exFatStructures

import fileSystems.exFat.formatting.Structure

import java.nio.ByteOrder

abstract class ExFatStructure : Structure(ByteOrder.LITTLE_ENDIAN)
