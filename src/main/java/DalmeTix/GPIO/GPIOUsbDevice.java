package DalmeTix.GPIO;

import Common.AtolaLogger;

import Communication.BinaryDataFormatter;

/**
 * Base class for a GPIO USB device.<br>
 * <br>
 * This class allows accessing the GPIO unit by writing data to and reading data from the device,
 * and lets subclasses react before and after each transfer.
 */
public abstract class GPIOUsbDevice {
    /** Vendor ID. */
    private static final int __VendorId = 0xF320;
    /** Product ID. */
    private static final int __ProductId = 0xA71A;
    /** GPIO chip index. */
    public final int ChipId;

    /** Last assigned device handle. */
    private long __GpioDeviceHandle = -1;
    /** Shared object for synchronizing access to operations. */
    private final Object __OperationLock;
    /** Number of consecutive failed bulk writes. */
    private int __ConsecutiveErrors;

    /** Reusable data formatter preset to binary. */
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    /** Event handler for the GPIO device. */
    protected GPIOEventHandler __EventHandler;

    /**
     * Constructor. Preselects GPIO chip ID.
     * @param chipId Device tree chip ID.
     * @param operationLock Operation lock object.
     *                      Used to prevent unwanted concurrent use of the GPIO device.
     */
    GPIOUsbDevice(int chipId, Object operationLock) {
        ChipId = chipId;
        __OperationLock = operationLock;
    }

    /**
     * Initializes attached GPIO device.
     * @return TRUE if successfully initialized the device; FALSE otherwise.
     */
    public boolean Initialize() {
        // Any earlier handle is closed first, so a second call reopens the device. If
        // CanInitialize returns false, the device stays uninitialized.
        synchronized (__OperationLock) {
            Close();
            if (CanInitialize()) {
                __GpioDeviceHandle = Native.Initialize(__VendorId, __ProductId, ChipId);
            }
        }
        // Read outside the lock; the result reflects the handle as it is at this point.
        return IsInitialized();
    }

    /** Checks whether GPIO device is initialized. */
    public boolean IsInitialized() { return __GpioDeviceHandle >= 0; }

    /**
     * Attaches the handler for events occurring within GPIO.
     * @param handler Change event handler.
     */
    public void AttachEventHander(GPIOEventHandler handler) {
        __EventHandler = handler;
    }

    /**
     * Executes the bulk write operation.
     * @param endPoint Endpoint
     * @param bytes Bytes to write<br>
     * @param size Size to write
     * @param timeOut Timeout for the operation (ms)
     * @return Result of the native write, -1 if error occurred.
     */
    public int UsbBulkWrite(int endPoint, byte[] bytes, int size, int timeOut) {
        if (!IsInitialized()) {
            OnGpioNotInitialized();
            return -1;
        }

        int result = -1;
        synchronized (__OperationLock) {
            // Byte 4 is taken as the command type, so bytes must hold at least 5 elements.
            byte gpioCommand = bytes[4];
            BeforeUsbBulkWrite(gpioCommand, bytes);
            result = Native.BulkWrite(__GpioDeviceHandle, endPoint, bytes, size, timeOut);
            // A result of -13 returns at once. It is not counted as an error and AfterUsbBulkWrite
            // is skipped.
            if ( result == -13) {
                return -1;
            }
            // The counter is cleared only after a reload, so every third negative result triggers
            // one.
            if (result < 0) {
                ++__ConsecutiveErrors;
                // Reinitialize the device after repeated write failures.
                if (__ConsecutiveErrors > 2) {
                    String deviceName = ChipId == 1
                            ? "IDE_GPIO" : "MAIN_GPIO";
                    AtolaLogger.WriteWarning("Reloading " + deviceName + "...");
                    // Initialize takes the same lock again; Java monitors are reentrant, so this
                    // does not deadlock.
                    Initialize();
                    __ConsecutiveErrors = 0;
                }
            }

            // Runs after both successful and failed writes, including a write that caused a
            // reload.
            AfterUsbBulkWrite(bytes);
        }

        return result;
    }

    /**
     * Triggers before GPIO bulk writing starts.
     * @param commandType Command type
     * @param bytes GPIO data.
     */
    protected abstract void BeforeUsbBulkWrite(byte commandType, byte[] bytes);

    /** Triggers when a write is attempted while GPIO is not initialized. */
    protected void OnGpioNotInitialized() { }

    /**
     * Triggers after GPIO bulk writing ends.
     * @param bytes GPIO data.
     */
    protected abstract void AfterUsbBulkWrite(byte[] bytes);

    /**
     * Determines whether GPIO device can be initialized.
     * @return TRUE if device can be initialized; FALSE otherwise.
     */
    protected abstract boolean CanInitialize();

    /**
     * Performs the bulk read GPIO operation.
     * @param endPoint Endpoint
     * @param bytes Bytes to read
     * @param size Size to read
     * @param timeout Timeout (ms) for the read operation
     * @return Result code parsed from the native read result. Result less than zero means
     * the read operation failed.
     */
    public final int UsbBulkRead(int endPoint, byte[] bytes, int size, int timeout) {
        // Unlike a write, a read on an uninitialized device throws instead of returning -1.
        if (!IsInitialized())
            throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");

        byte[] nativeBytes;
        synchronized (__OperationLock) {
            // Only the native call is held under the operation lock. Parsing below is guarded by
            // the formatter's own lock.
            nativeBytes = Native.BulkRead(__GpioDeviceHandle, endPoint, bytes, size, timeout);
        }
        if (nativeBytes == null) return -1;

        // Captured before ParseJniResult overwrites bytes with the reply, so this is the request's
        // command.
        byte command = bytes[4];

        int returnCode = ParseJniResult(nativeBytes, bytes);

        // After parsing, the low nibble of reply byte 4 is the device status. It is checked only
        // for 16-byte reads.
        int arduinoStatus = bytes[4] & 0x0F;
        if (size == 16 && arduinoStatus != 0) {
            AtolaLogger.WriteError("GPIO status: " + arduinoStatus + ", command: " + command);
            return -1;
        }

        AfterUsbBulkRead(bytes, command);

        return returnCode;
    }

    /**
     * Parses the JNI call result data into the prescribed information segments.
     * @param jniResult Result array as returned by JNI call.
     * @param bytes GPIO input array (out parameter).
     * @return Result code of the JNI call.
     */
    private int ParseJniResult(byte[] jniResult, byte[] bytes) {
        int returnCode;
        synchronized (__Formatter) {
            // Layout is a 4-byte length, then that many payload bytes, then a 4-byte return code.
            // For example, length 16 gives payload at offsets 4-19 and the code at 20-23. bytes
            // must hold at least that length.
            int nativeByteSize = __Formatter.TakeIntegerBytes(jniResult);
            // Taking from 4th element just after the array size 4 bytes.
            System.arraycopy(jniResult, (Integer.SIZE / Byte.SIZE), bytes, 0, nativeByteSize);
            __Formatter.IncreaseDeserializationCursor(nativeByteSize);
            returnCode = __Formatter.TakeIntegerBytes(jniResult);
            // The formatter is shared by all reads, so reading and resetting happen under one
            // lock.
            __Formatter.Reinitialize();
        }
        return returnCode;
    }

    /**
     * Triggers after GPIO bulk read end.
     * @param bytes GPIO data.
     * @param commandType Command type
     */
    protected abstract void AfterUsbBulkRead(byte[] bytes, byte commandType);

    /**
     * Closes the USB connection.
     */
    public void Close() {
        // Does nothing when not initialized. It takes no lock itself; Initialize calls it while
        // holding the operation lock.
        if (!IsInitialized()) return;

        Native.Close(__GpioDeviceHandle);
        __GpioDeviceHandle = -1;
    }
}
