/*
 * Picks a digest implementation and wraps native OpenSSL hashing. Create sends SHA-224, SHA-384
 * and SHA3-256 to CryptoPPDigest, and other types to OpenSSLDigest unless a saved state has to be
 * resumed by CryptoPPDigest. OpenSSLDigest holds the hash context in a direct buffer sized by the
 * native state size. That buffer is initialised natively or filled from a saved state, and updates
 * change it in place.
 */
package Hashing

import Common.AtolaLogger
import Common.Helper

import common.DecodeHex
import common.extensions.ToByteBuffer
import common.extensions.byteArray

import java.nio.ByteBuffer

object NativeDigest {
	fun Create(type: HashType, state: DigestState?): AbstractDigest {
		val openSSLDigestSize = JniOpenSSL.GetFullStateSize(type.ordinal)
		val buffer = state?.Bytes()?.ToByteBuffer()

		return when (state) {
			null -> {
				if (type == HashType.htSHA224 || type == HashType.htSHA384 || type == HashType.htSHA3_256) {
					CryptoPPDigest(type)
				} else {
					OpenSSLDigest(type, null)
				}
			}

			// A saved state is only resumable by OpenSSL when its size matches the OpenSSL state size
			else -> if (type == HashType.htSHA224 || type == HashType.htSHA384 || type == HashType.htSHA3_256 || (buffer === null || openSSLDigestSize != buffer.remaining())) {
				val digest = CryptoPPDigest(type)
				digest.Resume(state)
				digest
			} else {
				OpenSSLDigest(type, buffer)
			}
		}
	}

	class OpenSSLDigest(Type: HashType, state: ByteBuffer?) : AbstractDigest(Type) {
		private val __Jni = JniOpenSSL
		private val __FullStateSize: Int
		private val __HashState: ByteBuffer
		private val __DigestSize: Int

		init {
			__FullStateSize = __Jni.GetFullStateSize(Type.ordinal)
			__HashState = ByteBuffer.allocateDirect(__FullStateSize)

			// A saved state is copied through a duplicate so the caller's buffer position is
			// untouched, and clear rewinds this buffer for the native side.
			when (state) {
				null -> Reset()
				else -> __HashState.put(state.duplicate()).clear()
			}
			__DigestSize = __Jni.GetDigestSize(Type.ordinal)
		}

		@Synchronized
		override fun UpdateByteBuffer(byteBuffer: ByteBuffer, offset: Int, size: Int) {
			// These checks only log warnings; the update is still passed on.
			if (byteBuffer.capacity() < size) {
				AtolaLogger.WriteWarning(
					"UpdateByteBuffer: byteBuffer.capacity() < size    " +
							"${byteBuffer.capacity()} < $size"
				)
			}
			if (!byteBuffer.isDirect) {
				AtolaLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()")
			}

			__Jni.Update(__HashState, byteBuffer, offset, size, Type.ordinal)
		}

		override fun GetState(): DigestState {
			return DigestState(
				Type, Helper.GetBytesFromByteBuffer(__HashState), __FullStateSize
			)
		}

		override fun GetFinalResult(): ByteArray {
			val bb = ByteBuffer.allocateDirect(__DigestSize)
			val status = __Jni.GetFinalResult(GetState().Bytes().ToByteBuffer(), bb, Type.ordinal)
			if (status != 1)
				throw NativeDigestError()
			return bb.byteArray()
		}

		@Synchronized
		override fun GetFinalDigest(): String {
			// The constructor copies __HashState into a new buffer, so finalizing here leaves this
			// digest able to take more updates.
			val digest = OpenSSLDigest(Type, __HashState)
			return digest.GetFinalResult().DecodeHex()
		}

		override fun Reset() {
			__Jni.Init(__HashState, Type.ordinal)
		}
	}
}
