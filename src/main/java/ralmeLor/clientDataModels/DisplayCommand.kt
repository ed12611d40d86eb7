/*
 * Pairs a row number with the string value shown on that row.
 */
package ralmeLor.clientDataModels

data class DisplayCommand(val Row: Int, val Value: String)
