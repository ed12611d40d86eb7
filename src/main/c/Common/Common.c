/*
 * libCommon: the native side of Common.Native - random fill, subsequence search, byte entropy and
 * LZ4 compression of direct buffers.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <lz4.h>
#include <math.h>
#include <stdint.h>
#include <string.h>
#include <sys/random.h>
#include <time.h>

#include "JniBuffers.h"

/* xoshiro256** state of the calling thread, seeded from the kernel on first use. */
static __thread uint64_t RandomState[4];
static __thread int RandomSeeded;

static inline uint64_t Rotl(uint64_t x, int k)
{
    return (x << k) | (x >> (64 - k));
}

static uint64_t NextRandom(void)
{
    uint64_t *s = RandomState;
    uint64_t result = Rotl(s[1] * 5, 7) * 9;
    uint64_t t = s[1] << 17;
    s[2] ^= s[0];
    s[3] ^= s[1];
    s[1] ^= s[2];
    s[0] ^= s[3];
    s[2] ^= t;
    s[3] = Rotl(s[3], 45);
    return result;
}

static void SeedRandom(void)
{
    if (getrandom(RandomState, sizeof(RandomState), 0) != (ssize_t)sizeof(RandomState))
    {
        /* No kernel entropy: splitmix64 over the clock and the state's address. */
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        uint64_t z = (uint64_t)now.tv_nsec ^ ((uint64_t)now.tv_sec << 32) ^ (uint64_t)(uintptr_t)RandomState;
        for (int i = 0; i < 4; i++)
        {
            z += 0x9E3779B97F4A7C15ULL;
            uint64_t x = z;
            x = (x ^ (x >> 30)) * 0xBF58476D1CE4E5B9ULL;
            x = (x ^ (x >> 27)) * 0x94D049BB133111EBULL;
            RandomState[i] = x ^ (x >> 31);
        }
    }
    RandomSeeded = 1;
}

JNIEXPORT void JNICALL Java_Common_Native_FillRandomly(JNIEnv *env, jclass cls, jobject buffer, jint size)
{
    jlong capacity;
    uint8_t *data = DirectAddress(env, buffer, &capacity);
    if (data == NULL || !CheckRange(env, capacity, 0, size))
        return;
    if (!RandomSeeded)
        SeedRandom();

    jint i = 0;
    for (; i + 8 <= size; i += 8)
    {
        uint64_t value = NextRandom();
        memcpy(data + i, &value, 8);
    }
    if (i < size)
    {
        uint64_t value = NextRandom();
        memcpy(data + i, &value, (size_t)(size - i));
    }
}

JNIEXPORT jint JNICALL Java_Common_Native_FindSubsequence(JNIEnv *env, jclass cls, jobject data, jint fromIndex, jobject subsequence)
{
    jlong dataCapacity, subsequenceSize;
    uint8_t *haystack = DirectAddress(env, data, &dataCapacity);
    if (haystack == NULL)
        return -1;
    uint8_t *needle = DirectAddress(env, subsequence, &subsequenceSize);
    if (needle == NULL)
        return -1;
    jint limit = BufferLimit(env, data);
    if (fromIndex < 0 || fromIndex > limit)
        return -1;

    uint8_t *found = memmem(haystack + fromIndex, (size_t)(limit - fromIndex), needle, (size_t)subsequenceSize);
    return found == NULL ? -1 : (jint)(found - haystack);
}

/*
 * Shannon entropy of the bytes in percent of its 8 bits per byte maximum: 0 for one repeated
 * value, 100 when all 256 values are equally frequent.
 */
JNIEXPORT jdouble JNICALL Java_Common_Native_CalculateEntropy(JNIEnv *env, jclass cls, jobject buffer, jint offset, jint size)
{
    jlong capacity;
    uint8_t *data = DirectAddress(env, buffer, &capacity);
    if (data == NULL || !CheckRange(env, capacity, offset, size) || size == 0)
        return 0.0;

    uint64_t counts[256] = { 0 };
    for (jint i = 0; i < size; i++)
        counts[data[offset + i]]++;

    double entropy = 0.0;
    for (int v = 0; v < 256; v++)
    {
        if (counts[v] == 0)
            continue;
        double p = (double)counts[v] / size;
        entropy -= p * log2(p);
    }
    return entropy / 8.0 * 100.0;
}

/*
 * The compressed data may take at most compressionPercent of sourceSize (and no more than the
 * destination holds); LZ4 gives 0 when it does not fit.
 */
JNIEXPORT jint JNICALL Java_Common_Native_CompressBufferLZ4(JNIEnv *env, jclass cls, jobject source, jint sourceSize, jobject destination, jint compressionPercent)
{
    jlong sourceCapacity, destinationCapacity;
    uint8_t *src = DirectAddress(env, source, &sourceCapacity);
    if (src == NULL || !CheckRange(env, sourceCapacity, 0, sourceSize))
        return 0;
    uint8_t *dst = DirectAddress(env, destination, &destinationCapacity);
    if (dst == NULL)
        return 0;

    jlong maxSize = (jlong)sourceSize * compressionPercent / 100;
    if (maxSize > destinationCapacity)
        maxSize = destinationCapacity;
    if (maxSize <= 0)
        return 0;
    return LZ4_compress_default((const char *)src, (char *)dst, sourceSize, (int)maxSize);
}
