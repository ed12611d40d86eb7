package imageFiles.ewf.l01.sections.categories

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegate of a MapBackedObject property whose key is not among the category's types: the value
 * lives only in this object, starting at the default, and never reaches the serialized data.
 */
class EmptyReadWriteProperty<R, T>(default: T) : ReadWriteProperty<R, T> {
    private var value: T = default

    override fun getValue(thisRef: R, property: KProperty<*>): T = value

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }
}
