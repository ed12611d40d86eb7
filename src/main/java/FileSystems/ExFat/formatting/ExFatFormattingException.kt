/*
 * Exception type with no message or cause of its own.
 */
package fileSystems.exFat.formatting

class ExFatFormattingException : Exception()
