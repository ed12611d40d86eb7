/*
 * Keeps a block of text compressed in memory and gives it back as the separator-delimited strings
 * it holds. FromString compresses one string, and Merge packs a sequence of entries into as few
 * entries as fit in a 2 MiB uncompressed buffer, joined by the line separator. Deserialize then
 * splits a merged entry back into its parts, so the separator must not occur inside a single
 * entry's text.
 */
package imageFiles.ewf.l01.sections.categories.serialized

import common.CompressArray
import common.DecompressArray
import common.extensions.byteArray
import java.nio.ByteBuffer

class SerializedEntry private constructor(data: ByteArray){

    /**
     * Only the compressed bytes are kept, so each Deserialize or Merge decompresses again.
     */
    private val __SerializedCompressedData = data.CompressArray()

    fun Deserialize() : Sequence<String> = sequence {
        yieldAll(
            __SerializedCompressedData.DecompressArray()
                .let { String(it) }
                .splitToSequence(SEPARATOR)
        )
    }

    companion object {

        // Unicode line separator used to join merged entries
        private const val SEPARATOR = "\u2028"
        /**
         * In UTF-8 this separator is 3 bytes, which is what Merge reserves between entries.
         */
        internal val SEPARATOR_BYTES = SEPARATOR.toByteArray()
        private const val MAX_UNCOMPRESSED_SIZE = 1024 * 1024 * 2

        fun FromString(data: String) = SerializedEntry(data.toByteArray())

        /**
         * Packs entries greedily in order, flushing the buffer when the next entry plus separator
         * would not fit. For example, with 2,097,000 of 2,097,152 bytes used, a 150-byte entry
         * needs 153 bytes, so the buffer is flushed and that entry starts a new one.
         */
        fun Sequence<SerializedEntry>.Merge() : Sequence<SerializedEntry> {
            return sequence<SerializedEntry> {
                val buffer = ByteBuffer.allocate(MAX_UNCOMPRESSED_SIZE)

                this@Merge.forEach { entry ->

                    val data = entry.__SerializedCompressedData.DecompressArray()

                    // No separator goes before the first entry of a buffer, including right after
                    // a flush.
                    if( buffer.position() != 0 ) {
                        if ( data.size + SEPARATOR_BYTES.size > buffer.remaining()) {
                            buffer.flip()
                            yield(SerializedEntry(buffer.byteArray()))
                            buffer.clear()
                        } else
                            buffer.put(SEPARATOR_BYTES)
                    }

                    buffer.put(data)
                }

                // Yields the last partial buffer; an empty input sequence yields nothing.
                if (buffer.position() != 0) {
                    buffer.flip()
                    yield(SerializedEntry(buffer.byteArray()))
                }
            }
        }

    }
}
