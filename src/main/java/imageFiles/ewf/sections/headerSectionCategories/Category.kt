/*
 * Maps header text onto subclass properties tagged with CategoryId. FromLines fills those
 * properties from one line of ids and a matching line of values, and ToLines rebuilds both lines
 * from them. CheckMaxLength rejects values over a property's MaxLength.
 */
package imageFiles.ewf.sections.headerSectionCategories

import com.google.common.collect.ImmutableBiMap
import imageFiles.ewf.exceptions.internal.EWFMetadataMaxLengthException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.javaField

/**
 * Every declared mutable property needs a CategoryId, since first() throws when one is missing;
 * ids map one-to-one to properties.
 */
abstract class Category<T : Any>(cls: KClass<T>) {

	/* **********************************************************************************************
	 *                                        PRIVATE PROPERTIES
	 ********************************************************************************************** */
	private val __IdToPropertyMap = ImmutableBiMap.copyOf(
		cls
			.declaredMemberProperties
			.filterIsInstance<KMutableProperty1<Category<T>, String>>()
			.associateBy { it.annotations.filterIsInstance<CategoryId>().first().id })

	/* **********************************************************************************************
	 *                                        PROTECTED FUNCTIONS
	 ********************************************************************************************** */
	protected fun CheckMaxLength(value: String, property: KMutableProperty0<String>): String {
		property.annotations
			.filterIsInstance<MaxLength>()
			.firstOrNull()
			?.len
			?.let {
				// With MaxLength 50, a 51-character value throws, while 50 characters return
				// unchanged.
				if(value.length > it)
					//Max lenght of the current property annotation
					throw EWFMetadataMaxLengthException(property.name, it)
			}

		return value
	}

	fun FromLines(ids: String, values: String, splitAt: Char) =
		ids
			.split(splitAt)
			.zip(values.split(splitAt))
			.forEach { (id, value) ->
				__IdToPropertyMap[id]?.javaField?.let { field ->
					field.isAccessible = true
					// Unknown ids are skipped, zip stops at the shorter list, and the field is set
					// directly without running any setter.
					field.set(this, value)
				}
			}

	fun ToLines(separator: Char) : List<String> =
		__IdToPropertyMap.values
			.filter { it.annotations.filterIsInstance<Unknown>().isEmpty() }
			.map { __IdToPropertyMap.inverse()[it]!! to it.get(this) }
			.unzip()
			.toList()
			.map {
				// The unzipped pairs give an id list and a value list; newlines become spaces so
				// each stays one line.
				it
					.map { s -> s
						.replace("\r\n", " ")
						.replace("\n", " ")
					}
					.joinToString(separator.toString())
			}
}
