/*
 * Property marker annotation, retained at runtime so reflection can read it.
 */
package imageFiles.ewf.sections.headerSectionCategories

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Unknown
