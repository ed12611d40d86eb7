/*
 * libRegex: the native side of Common.Regex.HyperscanRegex over Hyperscan's API (vectorscan):
 * a stream-mode database with its scratch and one open stream per compiled regex.
 */
#include <jni.h>
#include <hs/hs.h>
#include <stdint.h>
#include <stdlib.h>

#include "JniBuffers.h"

typedef struct
{
    hs_database_t *Database;
    hs_scratch_t *Scratch;
    hs_stream_t *Stream;
} Regex;

typedef struct
{
    JNIEnv *Env;
    jobject Self;
    jmethodID OnMatch;
} ScanContext;

static void Free(Regex *regex)
{
    if (regex->Stream != NULL)
        hs_close_stream(regex->Stream, NULL, NULL, NULL);
    hs_free_scratch(regex->Scratch);
    hs_free_database(regex->Database);
    free(regex);
}

/* Throws Common.Regex.HyperscanException(code, compile message or null, expression index). */
static void ThrowHyperscan(JNIEnv *env, hs_error_t code, const hs_compile_error_t *error)
{
    jclass cls = (*env)->FindClass(env, "Common/Regex/HyperscanException");
    if (cls == NULL)
        return;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;I)V");
    jstring message = error == NULL ? NULL : (*env)->NewStringUTF(env, error->message);
    jobject exception = (*env)->NewObject(env, cls, init, (jint)code, message, error == NULL ? -1 : (jint)error->expression);
    if (exception != NULL)
        (*env)->Throw(env, (jthrowable)exception);
}

/* Hands a match to HyperscanRegex.OnMatch; its true, or a Java exception, stops the scan. */
static int OnMatch(unsigned int id, unsigned long long from, unsigned long long to, unsigned int flags, void *context)
{
    ScanContext *scan = (ScanContext *)context;
    jboolean stop = (*scan->Env)->CallBooleanMethod(scan->Env, scan->Self, scan->OnMatch, (jint)id, (jlong)from, (jlong)to);
    return (*scan->Env)->ExceptionCheck(scan->Env) || stop ? 1 : 0;
}

/*
 * Expressions with HS_FLAG_SOM_LEFTMOST make the database keep match starts at full stream
 * precision (HS_MODE_SOM_HORIZON_LARGE).
 */
JNIEXPORT jlong JNICALL Java_Common_Regex_HyperscanRegex_CompileNative(JNIEnv *env, jclass cls, jobjectArray patterns, jintArray flags)
{
    jsize count = (*env)->GetArrayLength(env, patterns);
    const char **expressions = calloc(count + 1, sizeof(char *));
    unsigned int *expressionFlags = calloc(count + 1, sizeof(unsigned int));
    unsigned int *ids = calloc(count + 1, sizeof(unsigned int));
    jstring *strings = calloc(count + 1, sizeof(jstring));
    Regex *regex = calloc(1, sizeof(Regex));
    jlong handle = 0;
    if (expressions == NULL || expressionFlags == NULL || ids == NULL || strings == NULL || regex == NULL)
    {
        ThrowJava(env, "java/lang/OutOfMemoryError", "HyperscanRegex compile");
        goto done;
    }

    unsigned int mode = HS_MODE_STREAM;
    (*env)->GetIntArrayRegion(env, flags, 0, count, (jint *)expressionFlags);
    jsize loaded = 0;
    for (; loaded < count; loaded++)
    {
        strings[loaded] = (jstring)(*env)->GetObjectArrayElement(env, patterns, loaded);
        expressions[loaded] = strings[loaded] == NULL ? NULL : (*env)->GetStringUTFChars(env, strings[loaded], NULL);
        if (expressions[loaded] == NULL)
            break;
        ids[loaded] = (unsigned int)loaded;
        if (expressionFlags[loaded] & HS_FLAG_SOM_LEFTMOST)
            mode |= HS_MODE_SOM_HORIZON_LARGE;
    }

    if (loaded == count && !(*env)->ExceptionCheck(env))
    {
        hs_compile_error_t *error = NULL;
        hs_error_t code = hs_compile_multi(expressions, expressionFlags, ids, (unsigned int)count, mode, NULL, &regex->Database, &error);
        if (code != HS_SUCCESS)
        {
            ThrowHyperscan(env, code, error);
            hs_free_compile_error(error);
        }
        else if ((code = hs_alloc_scratch(regex->Database, &regex->Scratch)) != HS_SUCCESS
                 || (code = hs_open_stream(regex->Database, 0, &regex->Stream)) != HS_SUCCESS)
        {
            ThrowHyperscan(env, code, NULL);
        }
        else
        {
            handle = (jlong)(intptr_t)regex;
            regex = NULL;
        }
    }
    else if (!(*env)->ExceptionCheck(env))
    {
        ThrowJava(env, "java/lang/NullPointerException", "pattern");
    }

    for (jsize i = 0; i < loaded; i++)
        (*env)->ReleaseStringUTFChars(env, strings[i], expressions[i]);

done:
    if (regex != NULL)
        Free(regex);
    free(strings);
    free(ids);
    free(expressionFlags);
    free(expressions);
    return handle;
}

JNIEXPORT jint JNICALL Java_Common_Regex_HyperscanRegex_ScanNative(JNIEnv *env, jobject self, jlong handle, jobject data, jint offset, jint length, jboolean isLastBlock)
{
    Regex *regex = (Regex *)(intptr_t)handle;
    jlong capacity;
    uint8_t *bytes = DirectAddress(env, data, &capacity);
    if (bytes == NULL || !CheckRange(env, capacity, offset, length))
        return HS_INVALID;

    ScanContext context = { env, self, NULL };
    context.OnMatch = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "OnMatch", "(IJJ)Z");
    if (context.OnMatch == NULL)
        return HS_INVALID;

    hs_error_t code = hs_scan_stream(regex->Stream, (const char *)bytes + offset, (unsigned int)length, 0, regex->Scratch, OnMatch, &context);
    if (code == HS_SUCCESS && isLastBlock)
        code = hs_reset_stream(regex->Stream, 0, regex->Scratch, OnMatch, &context);
    return code;
}

JNIEXPORT jint JNICALL Java_Common_Regex_HyperscanRegex_ResetNative(JNIEnv *env, jclass cls, jlong handle)
{
    Regex *regex = (Regex *)(intptr_t)handle;
    return hs_reset_stream(regex->Stream, 0, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_Common_Regex_HyperscanRegex_CloseNative(JNIEnv *env, jclass cls, jlong handle)
{
    Free((Regex *)(intptr_t)handle);
}
