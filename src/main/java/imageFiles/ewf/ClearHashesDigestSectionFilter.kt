/*
 * Predicate that is true only for EWFDigestSection instances, and false for null.
 */
package imageFiles.ewf

import imageFiles.ewf.sections.EWFDigestSection

private object ClearHashesDigestSectionFilter : (Any?) -> Boolean by { it is EWFDigestSection }
