/*
 * Stand-in for the native "USB" library (DalmeTix.USB.Native): resets the USB device at a usbfs
 * path such as /dev/bus/usb/002/003 (USBDEVFS_RESET on the unit). The USB disk here is an image
 * file behind the SCSI stand-in (stubs/native/SCSI.c), which a reset leaves as it is; the reset is
 * written to $STUB_LOG_DIR/usb.log. Returns 0, or -1 for an empty path (no device to reset).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

JNIEXPORT jint JNICALL Java_DalmeTix_USB_Native_UsbReset(JNIEnv *env, jclass cls, jstring path)
{
    if (path == NULL)
        return -1;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    int result = text[0] ? 0 : -1;
    const char *dir = getenv("STUB_LOG_DIR");
    if (dir != NULL && dir[0] != 0)
    {
        char name[4096];
        snprintf(name, sizeof(name), "%s/usb.log", dir);
        FILE *file = fopen(name, "a");
        if (file != NULL)
        {
            fprintf(file, "%ld reset %s%s\n", (long)time(NULL), text, result ? " (no device)" : "");
            fclose(file);
        }
    }
    (*env)->ReleaseStringUTFChars(env, path, text);
    return result;
}
