/*
 * Enum with two scopes for the check: ALL_PORTS or ONLY_EXTPATA.
 */
package ralmeLor.checks

enum class ShortCircuitAndMeasuredCheckType
{
    ALL_PORTS,

    ONLY_EXTPATA
}
