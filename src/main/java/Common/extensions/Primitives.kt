/*
 * String, boolean and date-time helpers for display text, file-name cleanup and epoch conversion.
 * The private character tables feed the file-name functions. Conversions from LocalDateTime that
 * take no zone parameter use the system default zone.
 */
package common.extensions

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Control codes 0 through 31 plus the Unicode replacement character U+FFFD.
 */
private val __NonPrintableCharacters = 0.count(32).map { it.toChar() }.plus('\uFFFD').toTypedArray()
private val __InvalidCharsInFileNames = __NonPrintableCharacters + arrayOf('"', '<' , '>', '|', ':', '*', '?', '\\', '/')

fun Boolean.ToBitChar() = if(this) '1' else '0'

fun String.IsHex(): Boolean = lowercase().matches(Regex("[0-9a-f]+"))

fun Boolean.toOneOrZero(): Int = if(this) 1 else 0

fun String.ReplaceInvalidFileNameCharacters(): String = this.map { if(it in __InvalidCharsInFileNames) '.' else it }.joinToString("")

fun String.ReplaceNonPrintableCharacters(): String = this.filter { it !in __NonPrintableCharacters }

fun String.ReplaceNonLatinOrDigitCharacters(validCharacters: String = "", replacement: String = ""): String
{
  // validCharacters is inserted unescaped into a regex character class, so callers must escape
  // characters such as '-', '[' and ']', as ReplaceInvalidDiskCharacters does.
  val regex = Regex("[^a-zA-Z0-9$validCharacters]")
  return this.replace(regex, replacement)
}

fun String.ReplaceInvalidDiskCharacters(): String
{
  val valid = " ~!,.@#\$%^&()\\-+={}\\[\\];'"
  // Trailing dots are removed after whitespace is trimmed.
  return this.ReplaceNonLatinOrDigitCharacters(valid).trim().trimEnd('.')
}

/**
 * Returns the whole string unless it is longer than endIndex, so "abc" with endIndex 3 comes back
 * unchanged.
 */
fun String.SubstringIfCan(startIndex: Int, endIndex: Int): String = if(this.length > endIndex) this.substring(startIndex, endIndex) else this

/**
 * Returns epoch milliseconds, while ToUnixTimeSeconds returns epoch seconds.
 */
fun LocalDateTime.GetTimeStamp(zoneId: ZoneId = ZoneId.systemDefault()): Long = this.atZone(zoneId).toInstant().toEpochMilli()

fun ZonedDateTime.GetTimeStamp(): Long = this.toInstant().toEpochMilli()

fun LocalDateTime.ToUiString() = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(this)

fun LocalDateTime.ToUiAmPmString() = DateTimeFormatter.ofPattern("yyyy/MM/dd hh:mm:ss a").format(this)

fun LocalDateTime.ToUnixTimeSeconds() = this.atZone(ZoneId.systemDefault()).toEpochSecond()
