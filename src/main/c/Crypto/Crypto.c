/*
 * libCrypto: the native side of Hashing.JniOpenSSL. MD5, SHA-1, SHA-256 and SHA-512 over
 * OpenSSL, with the whole digest context kept in the caller's direct buffer, so that Java can
 * copy it away (GetState) and resume it later. Other hash types are not served here (their
 * sizes are 0); NativeDigest hands them to libOldCrypto.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <openssl/md5.h>
#include <openssl/sha.h>
#include <string.h>

#include "JniBuffers.h"

/* Ordinals of Hashing.HashType. */
enum
{
    htMD5 = 0,
    htSHA1 = 1,
    htSHA256 = 3,
    htSHA512 = 5
};

static jint StateSize(jint type)
{
    switch (type)
    {
    case htMD5: return sizeof(MD5_CTX);
    case htSHA1: return sizeof(SHA_CTX);
    case htSHA256: return sizeof(SHA256_CTX);
    case htSHA512: return sizeof(SHA512_CTX);
    default: return 0;
    }
}

static jint DigestSize(jint type)
{
    switch (type)
    {
    case htMD5: return MD5_DIGEST_LENGTH;
    case htSHA1: return SHA_DIGEST_LENGTH;
    case htSHA256: return SHA256_DIGEST_LENGTH;
    case htSHA512: return SHA512_DIGEST_LENGTH;
    default: return 0;
    }
}

/* One context of any served type; the state buffer may be unaligned, so it is copied through. */
typedef union
{
    MD5_CTX Md5;
    SHA_CTX Sha1;
    SHA256_CTX Sha256;
    SHA512_CTX Sha512;
} AnyContext;

/*
 * Address of the state buffer, checked to hold a context of the type; NULL with a Java exception
 * pending otherwise.
 */
static uint8_t *StateAddress(JNIEnv *env, jobject hashState, jint type)
{
    jint size = StateSize(type);
    if (size == 0)
    {
        ThrowJava(env, "java/lang/UnsupportedOperationException", "hash type not served by OpenSSL");
        return NULL;
    }
    jlong capacity;
    uint8_t *state = DirectAddress(env, hashState, &capacity);
    if (state != NULL && !CheckRange(env, capacity, 0, size))
        return NULL;
    return state;
}

JNIEXPORT void JNICALL Java_Hashing_JniOpenSSL_Init(JNIEnv *env, jobject self, jobject hashState, jint type)
{
    uint8_t *state = StateAddress(env, hashState, type);
    if (state == NULL)
        return;
    AnyContext ctx;
    memset(&ctx, 0, sizeof(ctx));
    switch (type)
    {
    case htMD5: MD5_Init(&ctx.Md5); break;
    case htSHA1: SHA1_Init(&ctx.Sha1); break;
    case htSHA256: SHA256_Init(&ctx.Sha256); break;
    case htSHA512: SHA512_Init(&ctx.Sha512); break;
    }
    memcpy(state, &ctx, StateSize(type));
}

JNIEXPORT void JNICALL Java_Hashing_JniOpenSSL_Update(JNIEnv *env, jobject self, jobject hashState, jobject dataBuffer, jint offset, jint count, jint type)
{
    uint8_t *state = StateAddress(env, hashState, type);
    if (state == NULL)
        return;
    jlong capacity;
    uint8_t *data = DirectAddress(env, dataBuffer, &capacity);
    if (data == NULL || !CheckRange(env, capacity, offset, count))
        return;

    AnyContext ctx;
    memcpy(&ctx, state, StateSize(type));
    switch (type)
    {
    case htMD5: MD5_Update(&ctx.Md5, data + offset, count); break;
    case htSHA1: SHA1_Update(&ctx.Sha1, data + offset, count); break;
    case htSHA256: SHA256_Update(&ctx.Sha256, data + offset, count); break;
    case htSHA512: SHA512_Update(&ctx.Sha512, data + offset, count); break;
    }
    memcpy(state, &ctx, StateSize(type));
}

/*
 * Finalizes the state in hashState (which is spent afterwards) and writes the digest to result
 * from index 0. Returns 1 on success, 0 otherwise, as OpenSSL does.
 */
JNIEXPORT jint JNICALL Java_Hashing_JniOpenSSL_GetFinalResult(JNIEnv *env, jobject self, jobject hashState, jobject result, jint type)
{
    uint8_t *state = StateAddress(env, hashState, type);
    if (state == NULL)
        return 0;
    jlong capacity;
    uint8_t *digest = DirectAddress(env, result, &capacity);
    if (digest == NULL || !CheckRange(env, capacity, 0, DigestSize(type)))
        return 0;

    AnyContext ctx;
    memcpy(&ctx, state, StateSize(type));
    int ok = 0;
    switch (type)
    {
    case htMD5: ok = MD5_Final(digest, &ctx.Md5); break;
    case htSHA1: ok = SHA1_Final(digest, &ctx.Sha1); break;
    case htSHA256: ok = SHA256_Final(digest, &ctx.Sha256); break;
    case htSHA512: ok = SHA512_Final(digest, &ctx.Sha512); break;
    }
    memcpy(state, &ctx, StateSize(type));
    return ok;
}

JNIEXPORT jint JNICALL Java_Hashing_JniOpenSSL_GetDigestSize(JNIEnv *env, jobject self, jint type)
{
    return DigestSize(type);
}

JNIEXPORT jint JNICALL Java_Hashing_JniOpenSSL_GetFullStateSize(JNIEnv *env, jobject self, jint type)
{
    return StateSize(type);
}
