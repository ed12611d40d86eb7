/*
 * libOldCrypto: the native side of Hashing.JniCryptoPP. Digests over Crypto++ behind a handle,
 * with their state saved and restored in the layout that CryptoPPDigest sizes:
 *   iterated hashes: chaining words (CryptoPPDigest's DigestSize bytes), the byte count as two
 *                    64-bit words (low, high: its ADDITIONAL_STATE_BYTES) and the block buffer
 *                    (BlockSize bytes), words in host order;
 *   SHA3-256:        the 200-byte Keccak state and the 32-bit position in the block (204 bytes).
 */
#define CRYPTOPP_ENABLE_NAMESPACE_WEAK 1
#include <jni.h>
#include <cryptopp/md5.h>
#include <cryptopp/sha.h>
#include <cryptopp/sha3.h>

#include <cstdint>
#include <cstring>
#include <exception>

using namespace CryptoPP;

namespace
{
// Ordinals of Hashing.HashType.
enum
{
    htMD5 = 0,
    htSHA1 = 1,
    htSHA224 = 2,
    htSHA256 = 3,
    htSHA384 = 4,
    htSHA512 = 5,
    htSHA3_256 = 6
};

const unsigned COUNT_BYTES = 16;

/*
 * Crypto++ keeps the byte count of an iterated hash private. An explicit instantiation may name a
 * private member, which gives a friend function that returns the member pointer.
 */
template <class Tag, typename Tag::Type Member>
struct PrivateMember
{
    friend typename Tag::Type Get(Tag) { return Member; }
};

struct CountLo32 { typedef word32 IteratedHashBase<word32, HashTransformation>::*Type; friend Type Get(CountLo32); };
struct CountHi32 { typedef word32 IteratedHashBase<word32, HashTransformation>::*Type; friend Type Get(CountHi32); };
struct CountLo64 { typedef word64 IteratedHashBase<word64, HashTransformation>::*Type; friend Type Get(CountLo64); };
struct CountHi64 { typedef word64 IteratedHashBase<word64, HashTransformation>::*Type; friend Type Get(CountHi64); };

template struct PrivateMember<CountLo32, &IteratedHashBase<word32, HashTransformation>::m_countLo>;
template struct PrivateMember<CountHi32, &IteratedHashBase<word32, HashTransformation>::m_countHi>;
template struct PrivateMember<CountLo64, &IteratedHashBase<word64, HashTransformation>::m_countLo>;
template struct PrivateMember<CountHi64, &IteratedHashBase<word64, HashTransformation>::m_countHi>;

template <class W> struct CountTags;
template <> struct CountTags<word32> { typedef CountLo32 Lo; typedef CountHi32 Hi; };
template <> struct CountTags<word64> { typedef CountLo64 Lo; typedef CountHi64 Hi; };

/** A digest behind a JNI handle. */
struct Digest
{
    virtual ~Digest() {}
    virtual HashTransformation &Hash() = 0;
    virtual unsigned StateSize() = 0;
    virtual void SaveState(byte *out) = 0;
    virtual void LoadState(const byte *in) = 0;
};

/** An iterated hash of Crypto++ whose chaining words take CHAIN_BYTES of the saved state. */
template <class H, unsigned CHAIN_BYTES>
struct IteratedDigest : public H, public Digest
{
    typedef typename H::HashWordType Word;
    typedef typename CountTags<Word>::Lo LoTag;
    typedef typename CountTags<Word>::Hi HiTag;
    typedef IteratedHashBase<Word, HashTransformation> Base;

    HashTransformation &Hash() { return *this; }

    unsigned StateSize() { return CHAIN_BYTES + COUNT_BYTES + H::BLOCKSIZE; }

    void SaveState(byte *out)
    {
        std::uint64_t count[2] = { static_cast<Base &>(*this).*Get(LoTag()), static_cast<Base &>(*this).*Get(HiTag()) };
        std::memcpy(out, this->StateBuf(), CHAIN_BYTES);
        std::memcpy(out + CHAIN_BYTES, count, COUNT_BYTES);
        std::memcpy(out + CHAIN_BYTES + COUNT_BYTES, this->DataBuf(), H::BLOCKSIZE);
    }

    void LoadState(const byte *in)
    {
        std::uint64_t count[2];
        std::memcpy(this->StateBuf(), in, CHAIN_BYTES);
        std::memcpy(count, in + CHAIN_BYTES, COUNT_BYTES);
        std::memcpy(this->DataBuf(), in + CHAIN_BYTES + COUNT_BYTES, H::BLOCKSIZE);
        static_cast<Base &>(*this).*Get(LoTag()) = static_cast<Word>(count[0]);
        static_cast<Base &>(*this).*Get(HiTag()) = static_cast<Word>(count[1]);
    }
};

struct Sha3Digest : public SHA3_256, public Digest
{
    HashTransformation &Hash() { return *this; }

    unsigned StateSize() { return 200 + 4; }

    void SaveState(byte *out)
    {
        std::uint32_t counter = m_counter;
        std::memcpy(out, m_state.begin(), 200);
        std::memcpy(out + 200, &counter, 4);
    }

    void LoadState(const byte *in)
    {
        std::uint32_t counter;
        std::memcpy(m_state.begin(), in, 200);
        std::memcpy(&counter, in + 200, 4);
        m_counter = counter;
    }
};

Digest *FromHandle(jlong pointer)
{
    return reinterpret_cast<Digest *>(static_cast<std::intptr_t>(pointer));
}

void Throw(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = env->FindClass(className);
    if (cls != nullptr)
        env->ThrowNew(cls, message);
}

/** Turns a Crypto++ or allocation failure into a Java RuntimeException. */
void ThrowFromCurrent(JNIEnv *env)
{
    try
    {
        throw;
    }
    catch (const std::exception &e)
    {
        Throw(env, "java/lang/RuntimeException", e.what());
    }
    catch (...)
    {
        Throw(env, "java/lang/RuntimeException", "Crypto++ failure");
    }
}
}

extern "C" {

JNIEXPORT jlong JNICALL Java_Hashing_JniCryptoPP_Create(JNIEnv *env, jclass, jint type)
{
    try
    {
        Digest *digest = nullptr;
        switch (type)
        {
        case htMD5: digest = new IteratedDigest<Weak::MD5, 16>(); break;
        case htSHA1: digest = new IteratedDigest<SHA1, 20>(); break;
        case htSHA224: digest = new IteratedDigest<SHA224, 32>(); break;
        case htSHA256: digest = new IteratedDigest<SHA256, 32>(); break;
        case htSHA384: digest = new IteratedDigest<SHA384, 64>(); break;
        case htSHA512: digest = new IteratedDigest<SHA512, 64>(); break;
        case htSHA3_256: digest = new Sha3Digest(); break;
        default:
            Throw(env, "java/lang/UnsupportedOperationException", "hash type not served by Crypto++");
            return 0;
        }
        return static_cast<jlong>(reinterpret_cast<std::intptr_t>(digest));
    }
    catch (...)
    {
        ThrowFromCurrent(env);
        return 0;
    }
}

JNIEXPORT void JNICALL Java_Hashing_JniCryptoPP_Update(JNIEnv *env, jclass, jlong pointer, jobject byteBuffer, jint offset, jint size)
{
    byte *data = static_cast<byte *>(env->GetDirectBufferAddress(byteBuffer));
    if (data == nullptr)
    {
        Throw(env, "java/lang/IllegalArgumentException", "a direct ByteBuffer is needed");
        return;
    }
    if (offset < 0 || size < 0 || static_cast<jlong>(offset) + size > env->GetDirectBufferCapacity(byteBuffer))
    {
        Throw(env, "java/lang/IndexOutOfBoundsException", "range outside the buffer");
        return;
    }
    try
    {
        FromHandle(pointer)->Hash().Update(data + offset, static_cast<size_t>(size));
    }
    catch (...)
    {
        ThrowFromCurrent(env);
    }
}

JNIEXPORT void JNICALL Java_Hashing_JniCryptoPP_Destroy(JNIEnv *, jclass, jlong pointer)
{
    delete FromHandle(pointer);
}

JNIEXPORT void JNICALL Java_Hashing_JniCryptoPP_SetState(JNIEnv *env, jclass, jlong pointer, jint type, jbyteArray state, jint size)
{
    Digest *digest = FromHandle(pointer);
    if (static_cast<unsigned>(size) != digest->StateSize() || env->GetArrayLength(state) < size)
    {
        Throw(env, "java/lang/IllegalArgumentException", "state size does not match the hash type");
        return;
    }
    jbyte *bytes = env->GetByteArrayElements(state, nullptr);
    if (bytes == nullptr)
        return;
    digest->LoadState(reinterpret_cast<const byte *>(bytes));
    env->ReleaseByteArrayElements(state, bytes, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_Hashing_JniCryptoPP_GetState(JNIEnv *env, jclass, jlong pointer, jint type, jint size)
{
    Digest *digest = FromHandle(pointer);
    if (static_cast<unsigned>(size) != digest->StateSize())
    {
        Throw(env, "java/lang/IllegalArgumentException", "state size does not match the hash type");
        return nullptr;
    }
    byte buffer[256];
    digest->SaveState(buffer);
    jbyteArray result = env->NewByteArray(size);
    if (result != nullptr)
        env->SetByteArrayRegion(result, 0, size, reinterpret_cast<const jbyte *>(buffer));
    return result;
}

/** The digest of the data so far; the hash starts anew afterwards, as Crypto++'s Final does. */
JNIEXPORT jbyteArray JNICALL Java_Hashing_JniCryptoPP_GetFinalResult(JNIEnv *env, jclass, jlong pointer)
{
    HashTransformation &hash = FromHandle(pointer)->Hash();
    byte digest[64];
    try
    {
        hash.Final(digest);
    }
    catch (...)
    {
        ThrowFromCurrent(env);
        return nullptr;
    }
    jbyteArray result = env->NewByteArray(static_cast<jsize>(hash.DigestSize()));
    if (result != nullptr)
        env->SetByteArrayRegion(result, 0, static_cast<jsize>(hash.DigestSize()), reinterpret_cast<const jbyte *>(digest));
    return result;
}

}
