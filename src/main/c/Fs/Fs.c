/*
 * libFs: the native side of FileSystems.Native over OpenSSL - PBKDF2-HMAC-SHA512 key derivation
 * and XTS-AES-256 data units as VeraCrypt lays them out (the tweak is the data unit number,
 * 64-bit little-endian, padded with zeroes to 16 bytes).
 */
#include <jni.h>
#include <openssl/evp.h>
#include <stdint.h>
#include <string.h>

#include "JniBuffers.h"

#define XTS_KEY_BYTES 64

/* Address of buffer's position and the bytes up to its limit; NULL with an exception pending. */
static uint8_t *Window(JNIEnv *env, jobject buffer, jint *size)
{
    uint8_t *address = DirectAddress(env, buffer, NULL);
    if (address == NULL)
        return NULL;
    jint position = BufferPosition(env, buffer);
    *size = BufferLimit(env, buffer) - position;
    return address + position;
}

/*
 * Fills output from its position to its limit with the key derived from password and salt (each
 * from position to limit). Returns 1 on success, 0 otherwise, as OpenSSL does.
 */
JNIEXPORT jint JNICALL Java_FileSystems_Native_DeriveKeySHA512(JNIEnv *env, jclass cls, jobject password, jobject salt, jint iterations, jobject output)
{
    jint passwordSize, saltSize, outputSize;
    uint8_t *passwordBytes = Window(env, password, &passwordSize);
    uint8_t *saltBytes = passwordBytes == NULL ? NULL : Window(env, salt, &saltSize);
    uint8_t *outputBytes = saltBytes == NULL ? NULL : Window(env, output, &outputSize);
    if (outputBytes == NULL)
        return 0;
    return PKCS5_PBKDF2_HMAC((const char *)passwordBytes, passwordSize, saltBytes, saltSize, iterations, EVP_sha512(), outputSize, outputBytes);
}

/*
 * A cipher context keyed with key's first 64 bytes (VeracryptDisk hands the master key on with its
 * position past them, as put left it); 0 when OpenSSL refuses the key.
 */
static jlong InitCtx(JNIEnv *env, jobject key, int encrypt)
{
    jlong keySize;
    uint8_t *keyBytes = DirectAddress(env, key, &keySize);
    if (keyBytes == NULL || !CheckRange(env, keySize, 0, XTS_KEY_BYTES))
        return 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx == NULL)
        return 0;
    if (EVP_CipherInit_ex(ctx, EVP_aes_256_xts(), NULL, keyBytes, NULL, encrypt) != 1)
    {
        EVP_CIPHER_CTX_free(ctx);
        return 0;
    }
    return (jlong)(intptr_t)ctx;
}

JNIEXPORT jlong JNICALL Java_FileSystems_Native_XtsAes256InitEncryptCtx(JNIEnv *env, jclass cls, jobject key)
{
    return InitCtx(env, key, 1);
}

JNIEXPORT jlong JNICALL Java_FileSystems_Native_XtsAes256InitDecryptCtx(JNIEnv *env, jclass cls, jobject key)
{
    return InitCtx(env, key, 0);
}

JNIEXPORT void JNICALL Java_FileSystems_Native_FreeCtx(JNIEnv *env, jclass cls, jlong ctx)
{
    EVP_CIPHER_CTX_free((EVP_CIPHER_CTX *)(intptr_t)ctx);
}

/*
 * Runs every whole data unit from input's position to its limit through the context into output
 * at its position; the units are numbered on from dataUnitNumber. Returns 1 on success, 0
 * otherwise.
 */
static jint ProcessDataUnits(JNIEnv *env, jlong ctxHandle, jobject input, jobject output, jlong dataUnitNumber, jint dataUnitSizeBytes)
{
    EVP_CIPHER_CTX *ctx = (EVP_CIPHER_CTX *)(intptr_t)ctxHandle;
    jint inputSize, outputSize;
    uint8_t *in = Window(env, input, &inputSize);
    uint8_t *out = in == NULL ? NULL : Window(env, output, &outputSize);
    if (out == NULL || ctx == NULL || dataUnitSizeBytes <= 0)
        return 0;
    jint units = inputSize / dataUnitSizeBytes;
    if (!CheckRange(env, outputSize, 0, (jlong)units * dataUnitSizeBytes))
        return 0;

    for (jint i = 0; i < units; i++)
    {
        uint8_t tweak[16] = { 0 };
        uint64_t number = (uint64_t)dataUnitNumber + (uint64_t)i;
        for (int b = 0; b < 8; b++)
            tweak[b] = (uint8_t)(number >> (8 * b));
        int written;
        jlong offset = (jlong)i * dataUnitSizeBytes;
        if (EVP_CipherInit_ex(ctx, NULL, NULL, NULL, tweak, -1) != 1
            || EVP_CipherUpdate(ctx, out + offset, &written, in + offset, dataUnitSizeBytes) != 1)
            return 0;
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_FileSystems_Native_XtsAes256EncryptDataUnit(JNIEnv *env, jclass cls, jlong ctx, jobject plaintext, jobject ciphertext, jlong dataUnitNumber, jint dataUnitSizeBytes)
{
    return ProcessDataUnits(env, ctx, plaintext, ciphertext, dataUnitNumber, dataUnitSizeBytes);
}

JNIEXPORT jint JNICALL Java_FileSystems_Native_XtsAes256DecryptDataUnit(JNIEnv *env, jclass cls, jlong ctx, jobject ciphertext, jobject plaintext, jlong dataUnitNumber, jint dataUnitSizeBytes)
{
    return ProcessDataUnits(env, ctx, ciphertext, plaintext, dataUnitNumber, dataUnitSizeBytes);
}
