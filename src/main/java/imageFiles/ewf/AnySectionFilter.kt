/*
 * Predicate that is true for every non-null value and false only for null.
 */
package imageFiles.ewf

private object AnySectionFilter : (Any?) -> Boolean by { it is Any }
