package DalmeTix.USB;

import Common.Helper;

/**
 * Bridge to the native "USB" library; only the declarations are in Java.
 */
class Native
{
    static
    {
        Helper.LoadNativeLibrary("USB");
    }

    /**
     * Resets the USB device at the given usbfs path, such as "/dev/bus/usb/001/004".
     */
    static native int UsbReset(String devicePath);
}
