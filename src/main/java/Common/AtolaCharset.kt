/*
 * Maps each constant to a JDK charset and builds coders that put a replacement value in place of
 * malformed or unmappable input instead of failing. The companion keeps one encoder and one
 * decoder per constant, built in declaration order so that index c.ordinal belongs to c. These
 * single instances hold coding state, so concurrent callers must synchronize on them.
 */
package common

import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.nio.charset.CodingErrorAction

import kotlin.text.Charsets

enum class AtolaCharset {
	UTF8,
	UTF16,
	UTF16LE,
	UTF16BE,
	ASCII,
	ExtendedASCII;

	fun CharsetEncoder(): CharsetEncoder {
		val charEncoder = when (this) {
			UTF8 -> Charsets.UTF_8.newEncoder()
			UTF16 -> Charsets.UTF_16.newEncoder()
			UTF16LE -> Charsets.UTF_16LE.newEncoder()
			UTF16BE -> Charsets.UTF_16BE.newEncoder()
			ASCII -> Charsets.US_ASCII.newEncoder()
			// Every byte value from 0 to 255 maps to exactly one char.
			ExtendedASCII -> Charsets.ISO_8859_1.newEncoder()
		}
		return charEncoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
	}

	fun CharsetDecoder(): CharsetDecoder {
		val charDecoder = when (this) {
			UTF8 -> Charsets.UTF_8.newDecoder()
			UTF16 -> Charsets.UTF_16.newDecoder()
			UTF16LE -> Charsets.UTF_16LE.newDecoder()
			UTF16BE -> Charsets.UTF_16BE.newDecoder()
			ASCII -> Charsets.US_ASCII.newDecoder()
			ExtendedASCII -> Charsets.ISO_8859_1.newDecoder()
		}
		return charDecoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
	}

	companion object {
		val Count = values().size
		val Encoders = values().map { it.CharsetEncoder() }
		val Decoders = values().map { it.CharsetDecoder() }
	}
}
