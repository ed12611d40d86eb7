/*
 * Checks a string id with IsValidId before building the typed value, so subclasses supply only the
 * check and the construction.
 */
package ralmeLor.common

abstract class NameIdCompanion<T : NameId> {
    abstract fun IsValidId(id: String): Boolean

    protected abstract fun fromStringInternal(str: String): T

    fun fromString(str: String): T {
        // A rejected id throws IllegalArgumentException whose message is the rejected string.
        require(IsValidId(str)) { str }
        return fromStringInternal(str)
    }
}
