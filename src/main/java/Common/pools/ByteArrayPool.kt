/*
 * Pool of ByteArrays of bufferSize bytes, handed back out without zeroing.
 */
package common.pools

class ByteArrayPool(val bufferSize: Int) : AbstractObjectPool<ByteArray>({ ByteArray(bufferSize) })
