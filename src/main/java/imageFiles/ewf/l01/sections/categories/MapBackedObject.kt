/*
 * Property delegates that keep typed fields as strings in one shared map, but only for field names
 * listed in the type list given to the constructor. Subclasses fill the map through Initialize and
 * declare properties with string, long or extents. A property whose name is not listed gets an
 * EmptyReadWriteProperty built from its default instead. Keys are the explicit name when given,
 * otherwise the property name.
 */
package imageFiles.ewf.l01.sections.categories

import imageFiles.ewf.l01.sections.categories.fileEntries.BinaryExtent
import imageFiles.ewf.l01.sections.categories.fileEntries.FilesCategoryEntry
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class MapBackedObject(protected val __Types: List<String>) {
    /**
     * Shared by every delegate of this object, so reads and writes through properties and direct
     * map access see the same values.
     */
    val __Data: MutableMap<String, String> = mutableMapOf()

    abstract fun Initialize(lines: Iterator<String>)

    protected fun string(name: String? = null, default: String = "") =
        PropertyDelegateProvider<Any, ReadWriteProperty<Any, String>> { thisRef, property ->
            if (__Types.contains(name ?: property.name)) {
                // putIfAbsent keeps any value already stored, so declaring the property never
                // overwrites it with the default.
                __Data.putIfAbsent(name ?: property.name, default)
                object : ReadWriteProperty<Any, String> {
                    override fun getValue(thisRef: Any, property: KProperty<*>): String =
                        __Data.getOrPut(name ?: property.name) { default }

                    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
                        __Data[name ?: property.name] = value
                    }
                }
            } else {
                EmptyReadWriteProperty(default)
            }
        }

    protected fun long(name: String? = null, default: Long? = null) =
        PropertyDelegateProvider<Any, ReadWriteProperty<Any, Long?>> { thisRef, property ->
            if (__Types.contains(name ?: property.name)) {
                // With a null default no entry is added. A later read stores "" and returns null,
                // because "".toLongOrNull() is null.
                default?.let {
                    __Data.putIfAbsent(name ?: property.name, it.toString())
                }
                object : ReadWriteProperty<Any, Long?> {
                    override fun getValue(thisRef: Any, property: KProperty<*>): Long? =
                        __Data.getOrPut(name ?: property.name) { default?.toString() ?: "" }.toLongOrNull()

                    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) {
                        // A null value is stored as the text "null", which reads back as null.
                        __Data[name ?: property.name] = value.toString()
                    }
                }
            } else {
                EmptyReadWriteProperty(default)
            }
        }

    // Stored as the extent count followed by hex offset/size pairs, separated by spaces.
    protected fun extents(name: String): ReadWriteProperty<FilesCategoryEntry, List<BinaryExtent>> =
        if (__Types.contains(name)) {
            object : ReadWriteProperty<FilesCategoryEntry, List<BinaryExtent>> {
                /**
                 * Example: "2 1a 200 400 10" yields extents (0x1a, 0x200) and (0x400, 0x10). A
                 * missing or blank entry yields an empty list.
                 */
                override fun getValue(thisRef: FilesCategoryEntry, property: KProperty<*>): List<BinaryExtent> =
                    __Data[name]?.takeIf { it.isNotBlank() }?.let { s ->
                        val parts = s.split(' ')
                        (0..<parts.first().toInt()).map { extent ->
                            BinaryExtent(
                                parts[1+(extent*2)].toLong(16),
                                parts[1+(extent*2)+1].toLong(16)
                            )
                        }
                    } ?: listOf()

                override fun setValue(thisRef: FilesCategoryEntry, property: KProperty<*>, value: List<BinaryExtent>) {
                    // Writes the inverse of getValue, so an empty list is stored as "0".
                    __Data[name] = (listOf(value.size.toString()) +
                            value.flatMap { listOf(it.offset.toString(16), it.size.toString(16)) }).joinToString(" ")
                }
            }
        } else {
            EmptyReadWriteProperty(listOf<BinaryExtent>())
        }
}
