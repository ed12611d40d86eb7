/*
 * Predicate over EWFSection that is true when the section's type equals
 * SectionType.CorruptedSectors.
 */
package imageFiles.ewf

import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.SectionType

private object CorruptedSectorsFilter : (EWFSection) -> Boolean by { it.type == SectionType.CorruptedSectors }
