/*
 * Base for a digest of one HashType: subclasses take bytes, export a resumable DigestState, reset,
 * and finalize to raw bytes or a digest string.
 */
package Hashing

import java.nio.ByteBuffer

abstract class AbstractDigest(val Type: HashType)
{
    abstract fun UpdateByteBuffer(byteBuffer: ByteBuffer, offset: Int, size: Int)

    abstract fun GetState(): DigestState
    abstract fun Reset()

    abstract fun GetFinalResult(): ByteArray

    @Volatile
    private var __Result: ByteArray? = null
    private val IsNotFinalized get() = __Result === null

    abstract fun GetFinalDigest(): String

    @Synchronized
    override fun toString(): String {
        return "${this::class.simpleName}(Type=$Type, IsFinalized=\$${! IsNotFinalized})"
    }
}
