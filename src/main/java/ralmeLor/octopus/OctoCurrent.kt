/*
 * Current settings encoded in bits 5 and 6; ShortCircuit selects SC.
 */
package ralmeLor.octopus

enum class OctoCurrent {
    A, B, C, SC;
}
