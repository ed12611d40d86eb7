/*
 * Implements the zlib interface by calling native zlib through Native, and accepts direct buffers
 * only. Compress and uncompress both go through Process. Process passes dst's remaining size in a
 * little-endian 8-byte buffer, then trims dst to the size written back. Native int codes are
 * mapped to ZlibResult.
 */
package imageFiles.ewf.zlib

import common.extensions.smartSlice

import imageFiles.ewf.ToZlibResult
import imageFiles.ewf.enums.ZlibCompressionLevel
import imageFiles.ewf.enums.ZlibResult

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object JniZlib : IZlib {
    // Runs a native zlib call on direct buffers; destLen carries the dst capacity in and the produced size out.
    private inline fun Process(dst: ByteBuffer, src: ByteBuffer, process: (dst: ByteBuffer, src: ByteBuffer, destLen: ByteBuffer) -> Int): ZlibResult
    {
        require(dst.isDirect)
        require(src.isDirect)

        // Direct, so the native side can read the capacity and write back the produced length in
        // place.
        val destLen = ByteBuffer.allocateDirect(8)
        destLen.order(ByteOrder.LITTLE_ENDIAN)
        destLen.putLong(0, dst.remaining().toLong())

        val result = process(dst.smartSlice(), src.smartSlice(), destLen).ToZlibResult()
        // Position stays put; e.g. position 0 with 100 bytes produced gives limit 100. This runs
        // whatever the result code is.
        dst.limit(dst.position() + destLen.getLong(0).toInt())

        return result
    }

    override fun Compress2(dst: ByteBuffer, src: ByteBuffer, level: ZlibCompressionLevel): ZlibResult {
        return Process(dst, src) { dst, src, destLen -> Native.Compress2(dst, destLen, src, src.remaining().toLong(), level.value) }
    }

    override fun Uncompress(dst: ByteBuffer, src: ByteBuffer): ZlibResult {
        return Process(dst, src) { dst, src, destLen -> Native.Uncompress(dst, destLen, src, src.remaining().toLong()) }
    }

    override fun CompressBound(srcLen: Long): Long {
        require(srcLen <= Int.MAX_VALUE)
        return Native.CompressBound(srcLen)
    }

    override fun Adler32(src: ByteBuffer): Int {
        // 1 is Adler-32's starting value, so only src's remaining bytes are checksummed.
        return Native.Adler32(1, src.smartSlice(), src.remaining())
    }
}
