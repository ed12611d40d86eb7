/*
 * libZlibCall: the native side of imageFiles.ewf.zlib.Native, zlib's compress2, uncompress,
 * compressBound and adler32 over direct buffers. The in/out length is a 64-bit little-endian
 * value in its own direct buffer, as JniZlib lays it out.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <zlib.h>

#include "JniBuffers.h"

static uint64_t ReadLength(const uint8_t *p)
{
    uint64_t value = 0;
    for (int i = 7; i >= 0; i--)
        value = (value << 8) | p[i];
    return value;
}

static void WriteLength(uint8_t *p, uint64_t value)
{
    for (int i = 0; i < 8; i++, value >>= 8)
        p[i] = (uint8_t)value;
}

/*
 * Resolves dst, dstLen and src for a zlib call: dstLen must hold 8 bytes and neither the length
 * it gives nor srcLen may pass its buffer's capacity. Returns 0 with a Java exception pending
 * otherwise.
 */
static int Resolve(JNIEnv *env, jobject dst, jobject dstLen, jobject src, jlong srcLen, uint8_t **dstAddress, uint8_t **lengthAddress, uint8_t **srcAddress)
{
    jlong dstCapacity, lengthCapacity, srcCapacity;
    if ((*dstAddress = DirectAddress(env, dst, &dstCapacity)) == NULL
        || (*lengthAddress = DirectAddress(env, dstLen, &lengthCapacity)) == NULL
        || (*srcAddress = DirectAddress(env, src, &srcCapacity)) == NULL)
        return 0;
    return CheckRange(env, lengthCapacity, 0, 8)
        && CheckRange(env, dstCapacity, 0, (jlong)ReadLength(*lengthAddress))
        && CheckRange(env, srcCapacity, 0, srcLen);
}

JNIEXPORT jint JNICALL Java_imageFiles_ewf_zlib_Native_Compress2(JNIEnv *env, jobject self, jobject dst, jobject dstLen, jobject src, jlong srcLen, jbyte level)
{
    uint8_t *dstAddress, *lengthAddress, *srcAddress;
    if (!Resolve(env, dst, dstLen, src, srcLen, &dstAddress, &lengthAddress, &srcAddress))
        return Z_STREAM_ERROR;
    uLongf length = (uLongf)ReadLength(lengthAddress);
    int result = compress2(dstAddress, &length, srcAddress, (uLong)srcLen, level);
    WriteLength(lengthAddress, length);
    return result;
}

JNIEXPORT jint JNICALL Java_imageFiles_ewf_zlib_Native_Uncompress(JNIEnv *env, jobject self, jobject dst, jobject dstLen, jobject src, jlong srcLen)
{
    uint8_t *dstAddress, *lengthAddress, *srcAddress;
    if (!Resolve(env, dst, dstLen, src, srcLen, &dstAddress, &lengthAddress, &srcAddress))
        return Z_STREAM_ERROR;
    uLongf length = (uLongf)ReadLength(lengthAddress);
    int result = uncompress(dstAddress, &length, srcAddress, (uLong)srcLen);
    WriteLength(lengthAddress, length);
    return result;
}

JNIEXPORT jlong JNICALL Java_imageFiles_ewf_zlib_Native_CompressBound(JNIEnv *env, jobject self, jlong srcLen)
{
    return (jlong)compressBound((uLong)srcLen);
}

JNIEXPORT jint JNICALL Java_imageFiles_ewf_zlib_Native_Adler32(JNIEnv *env, jobject self, jint prevAdler, jobject src, jint len)
{
    jlong capacity;
    uint8_t *data = DirectAddress(env, src, &capacity);
    if (data == NULL || !CheckRange(env, capacity, 0, len))
        return prevAdler;
    return (jint)adler32((uLong)(uint32_t)prevAdler, data, (uInt)len);
}
