/*
 * Predicate that is true only for EWFVolumeDataSection.EWFDataSection instances, and false for
 * null.
 */
package imageFiles.ewf

import imageFiles.ewf.sections.EWFVolumeDataSection

private object FlushDataSectionFilter : (Any?) -> Boolean by { it is EWFVolumeDataSection.EWFDataSection }
