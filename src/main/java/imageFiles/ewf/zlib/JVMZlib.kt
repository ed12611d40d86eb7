/*
 * Implements the zlib interface with java.util.zip. Each call copies src's remaining bytes into an
 * array and runs a Deflater or Inflater into an array sized to dst's remaining space. On success
 * it writes the output into dst and narrows dst to exactly those bytes.
 */
package imageFiles.ewf.zlib

import common.extensions.byteArray

import imageFiles.ewf.enums.ZlibCompressionLevel
import imageFiles.ewf.enums.ZlibResult

import java.nio.ByteBuffer
import java.util.zip.Adler32
import java.util.zip.Deflater
import java.util.zip.Inflater

class JVMZlib : IZlib {
    override fun Compress2(dst: ByteBuffer, src: ByteBuffer, level: ZlibCompressionLevel): ZlibResult {
        val deflater = Deflater(level.value.toInt())

        val pos = dst.position()

        val src2 = src.slice()
        deflater.setInput(src2.byteArray())
        deflater.finish()

        val output = ByteArray(dst.remaining())
        val outputSize = deflater.deflate(output)
        val finished = deflater.finished()
        deflater.end()

        // If the output array filled before the stream ended, dst is left untouched.
        if (!finished) return ZlibResult.Z_BUF_ERROR

        dst.put(output, 0, outputSize)
        // Moves back to the start of the output and ends the limit after it; e.g. pos 10 and 30
        // bytes written give position 10, limit 40.
        dst.position(pos).limit(pos + outputSize)
        return ZlibResult.Z_OK
    }

    override fun Uncompress(dst: ByteBuffer, src: ByteBuffer): ZlibResult {
        val inflater = Inflater()

        val pos = dst.position()

        val src2 = src.slice()
        inflater.setInput(src2.byteArray())
        val output = ByteArray(dst.remaining())
        val outputSize = inflater.inflate(output)
        inflater.end()

        if (inflater.needsDictionary()) return ZlibResult.Z_NEED_DICT
        // An unfinished stream means dst was too small for the whole output, or the input was cut
        // short.
        if (!inflater.finished()) return ZlibResult.Z_BUF_ERROR

        dst.put(output, 0, outputSize)
        dst.position(pos).limit(pos + outputSize)
        return ZlibResult.Z_OK
    }

    override fun CompressBound(srcLen: Long): Long {
        return srcLen * 2
    }

    override fun Adler32(src: ByteBuffer): Int {
        val pos = src.position()
        val adler32 = Adler32()
        adler32.update(src)
        // update consumes src up to its limit, so the position is put back afterwards.
        src.position(pos)
        return adler32.value.toInt()
    }
}
