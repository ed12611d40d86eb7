/*
 * Declares the native calls behind CryptoPPDigest. The static block loads the OldCrypto library
 * when the class is first used, before any of these calls can run.
 */
package Hashing;

import Common.Helper;

import java.nio.ByteBuffer;

class JniCryptoPP {
    static {
        Helper.LoadNativeLibrary("OldCrypto");
    }

    static native long Create(int type);
    static native void Update(long pointer, ByteBuffer byteBuffer, int offset, int size);
    static native void Destroy(long pointer);
    static native void SetState(long pointer, int type, byte[] state, int size);
    static native byte[] GetState(long pointer, int type, int size);
    static native byte[] GetFinalResult(long pointer);
}
