/*
 * Defines the contract for values held by LastUsedEntryPrioritizedCache, which calls TryClose when
 * it evicts entries.
 */
package common

interface ICachedEntry {
    fun <T> Freeze(action: () -> T): T
    fun TryClose(): Boolean
}
