/*
 * Wraps the native bridge library behind one lazily created instance bound to the bridge's product
 * id. Bulk reads and writes, pipe resets and endpoint status queries run under __InstanceLock, so
 * only one of them reaches the native layer at a time. Byte-array reads come back as a packed
 * result that GetResults unpacks into the caller's array plus a status code. Control transfers use
 * a fixed TIMEOUT and map the native status to a boolean.
 */
package DalmeTix.IDEBridge;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

// working with Native library through the single factory instance
public final class USB {

    /**
     * All bulk reads use READ_ENDPOINT and all bulk writes use WRITE_ENDPOINT; there is no
     * per-call choice.
     */
    public static final int READ_ENDPOINT = 134;
    public static final int WRITE_ENDPOINT = 2;
    /**
     * Used only by control transfers; bulk calls take the caller's timeout.
     */
    private static final int TIMEOUT = 500;

    // single shared instance
    protected static USB __Instance;
    /**
     * Guards creation of the instance and every bulk transfer, pipe reset and status query.
     */
    protected static final Object __InstanceLock = new Object();

    // name of the native library
    protected static final String C_LIBRARY_NAME = "IDEBridge";

    // unpacks results returned by native calls
    protected final BinaryDataFormatter __Formatter;

    protected final int __ProductId;

    private USB() {
        __Formatter = new BinaryDataFormatter();
        __ProductId = MSCBOTDevice.IDE_BRIDGE_PRODUCT_ID;
    }

    // jniResult holds a length-prefixed data block followed by the status code;
    // the data is copied into bytes and the status is returned
    private int GetResults(byte [] jniResult, byte [] bytes) {
        int result;
        synchronized (__Formatter) {
            // The length field takes four bytes, so a 3-byte block occupies offsets 4 to 6 and the
            // status follows at offset 7.
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            // data starts at 4, right after the length field
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            // Skips the data block so the next take reads the trailing status; the formatter is
            // shared, so the whole take-skip-take-reinitialize sequence stays inside its lock.
            __Formatter.IncreaseDeserializationCursor(arraySize);
            result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
        }
        return result;
    }

    boolean USBResetPipe(int endPoint) {
        // calls ResetEndpoint() from the native library
        boolean result;
        synchronized (__InstanceLock) {
            int resetResult = Native.ResetEndpoint(__ProductId, endPoint);
            // Any non-negative native code counts as success.
            result = resetResult >= 0;
        }
        return result;
    }

    boolean USBReset() {
        // note, no exclusive access is performed
        int result = Native.Reset(__ProductId);
        return result >= 0;
    }

    // returns greater value from result or 0
    int GetEndpointStatus(int endPoint) {
        synchronized (__InstanceLock) {
            int status = Native.GetEndpointStatus(__ProductId, endPoint);
            // Negative native error codes become 0.
            return Math.max(status, 0);
        }
    }

    int Write(byte [] bytes, int size, int timeOut) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        int result;
        synchronized (__InstanceLock) {
            // Returns the native result unchanged: a byte count, or a negative error code that
            // MSCBOTDevice compares with its own constants.
            result = Native.BulkWrite(__ProductId, WRITE_ENDPOINT, bytes, size, timeOut);
        }
        return result;
    }

    int Read(byte [] bytes, int size, int timeOut) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        int result;
        synchronized (__InstanceLock) {
            // The native call returns a packed array; GetResults copies its data block back into
            // bytes and yields the byte count or error code.
            byte [] jniResult = Native.BulkRead(__ProductId, READ_ENDPOINT, bytes, size, timeOut);

            if (jniResult == null) {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }

            result = GetResults(jniResult, bytes);
        }
        return result;
    }

    int Read(ByteBuffer buffer, int size, int timeOut) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        int result;
        synchronized (__InstanceLock) {
            // The direct-buffer variant returns the count with no packed result and no copy step.
            result = Native.BulkReadDirectBuffer(__ProductId, READ_ENDPOINT, buffer, size, timeOut);
        }

        return result;
    }

    int Write(ByteBuffer buffer, int size, int timeOut) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        int result;
        synchronized (__InstanceLock) {
            result = Native.BulkWriteDirectBuffer(__ProductId, WRITE_ENDPOINT, buffer, size, timeOut);
        }
        return result;
    }

    boolean ControlWrite(int requestType, int request, int value, int index, byte [] bytes, int size) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        // Control transfers call the native layer without taking __InstanceLock.
        int result = Native.ControlWriteMessage(__ProductId, requestType, request, value, index,
                bytes, size, TIMEOUT);
        return result >= 0;
    }

    boolean ControlRead(int requestType, int request, int value, int index, byte [] bytes, int size) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        // the received data is copied INTO bytes
        byte [] jniResult = Native.ControlReadMessage(__ProductId, requestType, request, value, index,
                bytes, size, TIMEOUT);

        if (jniResult == null) {
            throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
        }

        int result = GetResults(jniResult, bytes);
        // Unlike ControlWrite, where 0 counts as success, a read succeeds only when the unpacked
        // status is positive.
        return result > 0;
    }

    public static USB Instance() {
        synchronized (__InstanceLock) {
            // Created on first call under __InstanceLock, so concurrent first callers get the same
            // instance.
            if (__Instance == null) {
                __Instance = new USB();
            }
        }
        return __Instance;
    }

}
