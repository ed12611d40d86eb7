/*
 * Loads the GPIO native library when the class is first used, then declares the JNI calls
 * GPIOUsbDevice uses to open, close and transfer.
 */
package DalmeTix.GPIO;

import Common.Helper;

/**
 * Core class supporting native calling.
 */
class Native {

    static {
        Helper.LoadNativeLibrary("GPIO");
    }

    static native long Initialize(int vid, int pid, int index);

    static native void Close(long deviceId);

    static native int BulkWrite(long gpioDeviceHandle, int endPoint, byte[] bytes, int size, int timeOut);

    static native byte[] BulkRead(long gpioDeviceHandle, int endPoint, byte[] bytes, int size, int timeout);
}
