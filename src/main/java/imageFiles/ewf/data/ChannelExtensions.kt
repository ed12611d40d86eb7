/*
 * Allocates a direct little-endian buffer of the requested length and passes it to
 * ReadWithChecksum at the given position. It then returns the buffer's smartSlice.
 */
package imageFiles.ewf.data

import common.extensions.ToLittleEndian
import common.extensions.smartSlice
import imageFiles.ewf.ADLER32CHECKSUM_LEN

import java.nio.ByteBuffer

internal fun ITransformingChannel.AllocateReadWithChecksum(len: Int, position: Long): ByteBuffer
{
    // The length must exceed the 4-byte checksum length, so it must be at least 5.
    require(len > ADLER32CHECKSUM_LEN)
    return ByteBuffer.allocateDirect(len).ToLittleEndian().also {
        ReadWithChecksum(it, position)
    }.smartSlice()
}
