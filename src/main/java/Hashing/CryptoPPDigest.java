package Hashing;

import Common.AtolaLogger;
import Common.Helper;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all algorithms provided by old CryptoPP library.
 * Allow to create and get access to digests for specific hash types (see below).
 */
public class CryptoPPDigest extends AbstractDigest{

    /**
     * Extra bytes in each saved state besides the digest and block sizes; see StateSize.
     */
    public static final int ADDITIONAL_STATE_BYTES = 16;

    //region Constructors
    /**
     * Public constructor.
     *
     * @param type       digest type.
     */
    public CryptoPPDigest(HashType type) {
        // The base constructor receives the type before the null check below can reject it.
        super(type);

        if (type == null) {
            throw new IllegalArgumentException("type");
        }

        // Zero means no native object, so Reset below only creates one and destroys nothing.
        __Pointer = 0;
        __Type = type;

        // Throws UnsupportedOperationException for an unlisted type before any native object is
        // created.
        __StateSize = StateSize(type);

        Reset();
    }
    //endregion

    //region Private fields
    private final HashType __Type;
    /**
     * Native handle from JniCryptoPP.Create. It is zero when none is held.
     */
    private long __Pointer;
    private final int __StateSize;
    /**
     * Guards the handle and serializes native calls on it.
     */
    private final Object __Lock = new Object();
    //endregion

    //region Private util methods for internal large buffer processing

    private static final int SHA3_STATE_SIZE = 204;

    /**
     * The enum ordinal is the type code sent to native code, so reordering HashType changes the
     * codes.
     */
    private int TypeAsInt() {
        return __Type.ordinal();
    }
    //endregion

    @Override
    public void UpdateByteBuffer(ByteBuffer byteBuffer, int offset, int size) {
        // byteBuffer must be direct for efficient updates.
        if (byteBuffer == null) {
            throw new IllegalArgumentException("byteBuffer");
        }

        synchronized (__Lock) {
            // Both checks only warn, and the native update still runs.
            if (byteBuffer.capacity() < size) {
                AtolaLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < size    " + byteBuffer.capacity() + " < " + size);
            }
            if (!byteBuffer.isDirect()) {
                AtolaLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");
            }

            // keep the limit so it can be restored after the native update
            int lim = byteBuffer.limit();

            JniCryptoPP.Update(__Pointer, byteBuffer, offset, size);

            byteBuffer.limit(lim);
        }
    }

    public void Resume(DigestState state) {
        synchronized (__Lock) {
            byte[] byteData = state.Bytes();
            if (byteData.length < state.BytesCount()) {
                AtolaLogger.WriteWarning("Resume: byteData.length < state.BytesCount()    " + byteData.length + " < " + state.BytesCount());
            }
            // Passes BytesCount as the size, even when the array is shorter.
            JniCryptoPP.SetState(__Pointer, TypeAsInt(), byteData, (int) state.BytesCount());
        }
    }

    //region GetState / GetStateArray
    /**
     * Gets current state of digest with size specific for current digest type.
     *
     * @return current state of digest with size specific for current digest type.
     */
    @Override
    @NotNull
    public DigestState GetState() {
        byte[] byteState = GetStateArray(__StateSize);
        DigestState result = new DigestState(__Type, byteState, __StateSize);
        return result;
    }

    byte[] GetStateArray(int size) {

        byte[] bs;
        synchronized (__Lock) {
            bs = JniCryptoPP.GetState(__Pointer, TypeAsInt(), size);
        }
        return bs;
    }
    //endregion

    /**
     * Returns final result in hex-string format and restores the state from before finalization
     *
     * @return hex string of final result
     */
    @Override
    @NotNull
    public String GetFinalDigest() {
        // The lock is held across save, finalize and restore so no update slips in between. The
        // nested locks are reentrant.
        synchronized (__Lock) {
            DigestState StateBeforeFinalDigest = GetState();
            byte[] finalDigest = GetFinalResult();
            Resume(StateBeforeFinalDigest);
            return Helper.ConvertBytesToHexString(finalDigest, false);
        }
    }

    /**
     * Gets final result of digest operation.
     *
     * @return binary final digest
     */
    @Override
    @NotNull
    public byte[] GetFinalResult() {
        // Unlike GetFinalDigest, this neither takes the lock nor restores the state.
        return JniCryptoPP.GetFinalResult(__Pointer);
    }

    //region Reset / Destructor
    /**
     * Resets internal state of digester.
     */
    @Override
    public final void Reset() {
        synchronized (__Lock) {
            if (__Pointer != 0) {
                // The old native object is destroyed before its handle is replaced.
                JniCryptoPP.Destroy(__Pointer);
            }

            __Pointer = JniCryptoPP.Create(TypeAsInt());
        }
    }

    @Override
    protected void finalize() {
        synchronized (__Lock) {
            if (__Pointer != 0) {
                JniCryptoPP.Destroy(__Pointer);
            }
            __Pointer = 0;
        }
    }
    //endregion

    //region private Block / Digest Sizes
    private static int BlockSize(HashType type) {
        switch (type) {
            case htMD5:
                return 64;
            case htSHA1:
                return 64;
            case htSHA224:
                return 64;
            case htSHA256:
                return 64;
            case htSHA384:
                return 128;
            case htSHA512:
                return 128;
            default:
                throw new UnsupportedOperationException(type.toString());
        }
    }

    /**
     * Used only by StateSize. SHA3_256 and other unlisted types throw.
     */
    private static int DigestSize(HashType type) {
        switch (type) {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
                return 32;
            case htSHA256:
                return 32;
            case htSHA384:
                return 64;
            case htSHA512:
                return 64;
            default:
                throw new UnsupportedOperationException(type.toString());
        }
    }

    private static int StateSize(HashType type) {
        int size;
        if (type == HashType.htSHA3_256) {
            // SHA3 has no block/digest size entries; it uses a fixed state size
            size = SHA3_STATE_SIZE;
        } else {
            // For example, SHA-256 gives 32 + 16 + 64 = 112 bytes, and SHA-512 gives 64 + 16 + 128
            // = 208.
            size = DigestSize(type) + ADDITIONAL_STATE_BYTES + BlockSize(type);
        }
        return size;
    }
    //endregion
}
