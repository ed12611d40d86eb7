/*
 * Holds the JNI entry points into the native ZlibCall library. The init block loads that library
 * on first use of the object, before any external call runs.
 */
package imageFiles.ewf.zlib

import Common.Helper

import java.nio.ByteBuffer

object Native {
    init {
        Helper.LoadNativeLibrary("ZlibCall")
    }

    external fun Compress2(dst: ByteBuffer, dstLen: ByteBuffer, src: ByteBuffer, srcLen: Long, level: Byte): Int
    external fun Uncompress(dst: ByteBuffer, dstLen: ByteBuffer, src: ByteBuffer, srcLen: Long): Int
    external fun CompressBound(srcLen: Long): Long
    external fun Adler32(prevAdler: Int, src: ByteBuffer, len: Int): Int
}
