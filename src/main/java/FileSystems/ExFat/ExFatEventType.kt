/*
 * Declares two event kinds, Update and Remove, with no behaviour.
 */
package fileSystems.exFat

enum class ExFatEventType
{
    Update,
    Remove
}
