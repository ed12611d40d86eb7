/*
 * Declares the compress, uncompress, bound and Adler-32 operations on ByteBuffers, and exposes
 * PlatformZlib, a shared instance that resolves to the JNI-backed object on first access.
 */
package imageFiles.ewf.zlib

import imageFiles.ewf.enums.ZlibCompressionLevel
import imageFiles.ewf.enums.ZlibResult

import java.nio.ByteBuffer

interface IZlib {
    fun Compress2(dst: ByteBuffer, src: ByteBuffer, level: ZlibCompressionLevel = ZlibCompressionLevel.Z_BEST_COMPRESSION): ZlibResult
    fun Uncompress(dst: ByteBuffer, src: ByteBuffer): ZlibResult

    fun CompressBound(srcLen: Long): Long
    fun Adler32(src: ByteBuffer): Int

    companion object {
        val PlatformZlib: IZlib by lazy {
            JniZlib
        }
    }
}
