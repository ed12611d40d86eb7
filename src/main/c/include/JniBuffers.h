/*
 * Helpers shared by the project's C JNI libraries: direct buffer windows and Java exceptions.
 */
#ifndef JNI_BUFFERS_H
#define JNI_BUFFERS_H

#include <jni.h>
#include <stdint.h>

static inline void ThrowJava(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

static inline jint BufferCall(JNIEnv *env, jobject buffer, const char *name)
{
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()I");
    return (*env)->CallIntMethod(env, buffer, method);
}

static inline jint BufferPosition(JNIEnv *env, jobject buffer)
{
    return BufferCall(env, buffer, "position");
}

static inline jint BufferLimit(JNIEnv *env, jobject buffer)
{
    return BufferCall(env, buffer, "limit");
}

/*
 * Address of a direct buffer's memory and its capacity. Throws IllegalArgumentException and
 * returns NULL for a null or heap buffer.
 */
static inline uint8_t *DirectAddress(JNIEnv *env, jobject buffer, jlong *capacity)
{
    uint8_t *address = buffer == NULL ? NULL : (uint8_t *)(*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL)
    {
        ThrowJava(env, "java/lang/IllegalArgumentException", "a direct ByteBuffer is needed");
        return NULL;
    }
    if (capacity != NULL)
        *capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return address;
}

/*
 * True when [offset, offset + count) lies inside a buffer of the given capacity; otherwise throws
 * IndexOutOfBoundsException.
 */
static inline int CheckRange(JNIEnv *env, jlong capacity, jlong offset, jlong count)
{
    if (offset < 0 || count < 0 || offset + count > capacity)
    {
        ThrowJava(env, "java/lang/IndexOutOfBoundsException", "range outside the buffer");
        return 0;
    }
    return 1;
}

#endif
