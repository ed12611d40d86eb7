/*
 * Predicate that is true only for EWFHashSection instances; null gives false.
 */
package imageFiles.ewf

import imageFiles.ewf.sections.EWFHashSection

private object SetHashesHashSectionFilter : (Any?) -> Boolean by { it is EWFHashSection }
