/*
 * Provides string, character and time helpers. A shared table of control characters plus U+FFFD
 * drives the printable filter and, joined with path-reserved symbols, the file-name filter; folder
 * names instead pass through a whitelist regex.
 */
package common

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val __NonPrintableCharacters = arrayOf(
    '\u0000',
    '\u0001',
    '\u0002',
    '\u0003',
    '\u0004',
    '\u0005',
    '\u0006',
    '\u0007',
    '\u0008',
    '\u0009',
    '\u000A',
    '\u000B',
    '\u000C',
    '\u000D',
    '\u000E',
    '\u000F',
    '\u0010',
    '\u0011',
    '\u0012',
    '\u0013',
    '\u0014',
    '\u0015',
    '\u0016',
    '\u0017',
    '\u0018',
    '\u0019',
    '\u001A',
    '\u001B',
    '\u001C',
    '\u001D',
    '\u001E',
    '\u001F',
    '\uFFFD'
)
private val __InvalidCharsInFileNames = __NonPrintableCharacters + "\"<>|:*?\\/"
    .toCharArray().toTypedArray()

//Chars
fun Boolean.ToBitChar() = if (this) '1' else '0'
fun String.IsHex() = this.lowercase().matches(Regex("[0-9a-f]+"))
fun Boolean.toOneOrZero() = if (this) 1 else 0
/**
 * Each invalid character becomes '.', keeping the length: "a:b" gives "a.b".
 */
fun String.ReplaceInvalidFileNameCharacters()
        = this.map { if (it in __InvalidCharsInFileNames) '.' else it }.joinToString("");

/**
 * Matching characters are dropped rather than substituted, so the output can be shorter than the
 * input.
 */
fun String.ReplaceNonPrintableCharacters(): String {
    return this.filter { it !in __NonPrintableCharacters }
}

/**
 * validCharacters is pasted into a regex character class unescaped, so callers escape ']', '\\'
 * and '-' as the folder-name call does.
 */
fun String.ReplaceNonLatinOrDigitCharacters(validCharacters: String = "", replacement: String = "") = Regex("[^A-Za-z0-9$validCharacters]").replace(this, replacement);
/**
 * Whitespace is trimmed first, then trailing dots.
 */
fun String.ReplaceInvalidFolderNameCharacters()
    = this.ReplaceNonLatinOrDigitCharacters(" ~!,.@#\$%^&()\\-+={}\\[\\];'").trim().trimEnd('.');


//TimeProvider
fun LocalDateTime.GetTimeStamp(zoneId: ZoneId = ZoneId.systemDefault()) = this.atZone(zoneId).toInstant().toEpochMilli();
fun LocalDateTime.ToUiString(): String = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(this)
fun LocalDateTime.ToUnixTimeSeconds() = this.atZone(ZoneId.systemDefault()).toEpochSecond();

/**
 * Cuts only when the string is longer than endIndex; "abc".SubstringIfCan(1, 3) returns "abc"
 * whole.
 */
fun String.SubstringIfCan(startIndex: Int, endIndex: Int)
    = if (this.length > endIndex) this.substring(startIndex, endIndex) else this;
