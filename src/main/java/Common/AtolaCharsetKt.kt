package common

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder

fun String.Encode(encoder: CharsetEncoder): ByteBuffer =
	synchronized(encoder) {
		// Sized for the worst case, e.g. 10 chars in UTF-8 at 3.0 max bytes per char gives 30
		// bytes.
		val result = ByteBuffer.allocateDirect((length * encoder.maxBytesPerChar()).toInt())!!
		encoder.reset().encode(
			CharBuffer.wrap(this), result, true
		).also {
			if (it.isError) it.throwException()
		}
		encoder.flush(result)
		return result.apply { flip() }
	}

fun String.Encode(c: AtolaCharset): ByteBuffer =
	Encode(AtolaCharset.Encoders[c.ordinal])

fun Sequence<ByteBuffer>.DecodeToSequenceLines(decoder: CharsetDecoder): Sequence<String>
{
	return sequence {
		val charBuffer = CharBuffer.allocate(1024)!!
		var pending: ByteBuffer? = null

		var lastLine: String? = null

		synchronized(decoder) { decoder.reset() }
		for (chunk in this@DecodeToSequenceLines) {
			// Bytes of a character split across chunks are carried over to the next chunk
			val buffer = pending?.let {
				ByteBuffer.allocate(it.remaining() + chunk.remaining()).put(it).put(chunk).apply { flip() }
			} ?: chunk
			// The char buffer may fill up before the byte buffer is consumed, so decode in chunks
			while (buffer.hasRemaining()) {
				val result = synchronized(decoder) { decoder.decode(buffer, charBuffer, false) }
				charBuffer.flip()
				// The last piece may be an unfinished line, so it is held back and prefixed to the
				// next chunk.
				var lines = ((lastLine ?: "") + charBuffer).lines()
				yieldAll(lines.dropLast(1))
				charBuffer.clear()
				lastLine = lines.last()
				if (result.isUnderflow) break
			}
			// The producer may reuse the chunk's memory, so the leftover bytes are copied
			pending = if (buffer.hasRemaining()) ByteBuffer.allocate(buffer.remaining()).put(buffer).apply { flip() } else null
		}

		// Emits trailing text without a final newline; input with no bytes yields nothing.
		if (lastLine != null) yield(lastLine)
	}
}

fun Sequence<ByteBuffer>.DecodeToSequenceLines(c: AtolaCharset): Sequence<String> =
	DecodeToSequenceLines(AtolaCharset.Decoders[c.ordinal])
