/*
 * Outcomes: reply received, no reply in time, wrong echo, or extra bytes.
 */
package ralmeLor.octopus

enum class OctoResultType {
    Ok,
    Timeout,
    Invalid,
    Overflow
}
