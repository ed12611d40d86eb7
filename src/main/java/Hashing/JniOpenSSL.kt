/*
 * Native hash entry points, loaded from the Crypto library when the object is first used. Each
 * picks its algorithm by the HashType ordinal and works on a state buffer the caller allocates.
 */
package Hashing

import Common.Helper

import java.nio.ByteBuffer

object JniOpenSSL
{
    init {
        Helper.LoadNativeLibrary("Crypto")

    }

    external fun Update(
            hashState: ByteBuffer,
            dataBuffer: ByteBuffer,
            offset: Int,
            count: Int,
            digestType: Int)

    external fun Init(hashState: ByteBuffer, digestType: Int)

    external fun GetFinalResult(hashState: ByteBuffer, result: ByteBuffer, digestType: Int): Int

    external fun GetDigestSize(digestType: Int): Int

	external fun GetFullStateSize(digestType: Int): Int
}
