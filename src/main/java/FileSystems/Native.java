/*
 * Binds native functions from the library loaded under the name "Fs" when the class is first
 * initialised, so the library is loaded before any of them can run. The init calls return contexts
 * as long handles; these are passed to the per-data-unit encrypt and decrypt calls and released
 * with FreeCtx.
 */
package FileSystems;

import Common.Helper;

import java.nio.ByteBuffer;

public class Native
{
    static
    {
        Helper.LoadNativeLibrary("Fs");
    }

    public static native int DeriveKeySHA512(ByteBuffer password, ByteBuffer salt, int iterations, ByteBuffer output);
    
    public static native long XtsAes256InitEncryptCtx(ByteBuffer key);
    public static native long XtsAes256InitDecryptCtx(ByteBuffer key);
    public static native void FreeCtx(long ctx);
    public static native int  XtsAes256EncryptDataUnit(long ctx, ByteBuffer plaintext, ByteBuffer ciphertext, long dataUnitNumber, int dataUnitSizeBytes);
    public static native int  XtsAes256DecryptDataUnit(long ctx, ByteBuffer ciphertext, ByteBuffer plaintext, long dataUnitNumber, int dataUnitSizeBytes);
}
