/*
 * Runtime-retained property annotation declaring a maximum string length, readable through
 * reflection.
 */
package imageFiles.ewf.sections.headerSectionCategories

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class MaxLength(val len: Int)
