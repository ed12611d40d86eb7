/*
 * Runtime property annotation giving the id under which Category matches a property to header
 * text.
 */
package imageFiles.ewf.sections.headerSectionCategories

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class CategoryId(val id: String)
