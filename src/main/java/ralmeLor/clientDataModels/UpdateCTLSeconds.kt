/*
 * Pairs a named field with an integer value in one immutable record.
 */
package ralmeLor.clientDataModels

data class UpdateCTLSeconds(
    val field: String,
    val value: Int
)
