package DalmeTix.IDEBridge;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Bridge to the native "IDEBridge" library, which talks to the bridge over libusb; only the
 * declarations are in Java. The device is named by its product id; endpoints and control
 * requests are USB values, timeouts milliseconds. Negative results are error codes.
 */
class Native
{
    static
    {
        Helper.LoadNativeLibrary(USB.C_LIBRARY_NAME);
    }

    static native int Initialize(int productId, int vendorId);

    static native void Close(int productId);

    static native int Reset(int productId);

    static native int ResetEndpoint(int productId, int endPoint);

    /**
     * Bit 0 set means the endpoint is halted.
     */
    static native int GetEndpointStatus(int productId, int endPoint);

    static native int BulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeOut);

    /**
     * A length-prefixed copy of the data read, followed by the status (bytes read or an error),
     * as USB.GetResults unpacks it; null on failure.
     */
    static native byte[] BulkRead(int productId, int endPoint, byte[] bytes, int size, int timeOut);

    static native int BulkReadDirectBuffer(int productId, int endPoint, ByteBuffer buffer, int size, int timeOut);

    static native int BulkWriteDirectBuffer(int productId, int endPoint, ByteBuffer buffer, int size, int timeOut);

    static native int ControlWriteMessage(int productId, int requestType, int request, int value, int index, byte[] bytes, int size, int timeOut);

    /**
     * Laid out as the BulkRead reply.
     */
    static native byte[] ControlReadMessage(int productId, int requestType, int request, int value, int index, byte[] bytes, int size, int timeOut);
}
