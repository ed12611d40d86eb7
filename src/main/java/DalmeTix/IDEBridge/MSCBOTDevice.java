/*
 * Runs one mass-storage command over USB bulk endpoints and turns the outcome into a
 * BotCommandResultWithData. BotCommand serializes a command packet, writes it, moves the optional
 * data phase in or out, then reads and checks the 13-byte status. On an abort, a timeout, a phase
 * error or a bad signature it calls MassStorageReset. That method sends a class reset, resets the
 * USB device and waits until the bridge reports completion. All bulk and control traffic goes
 * through the shared USB.Instance(), and commands from every instance are serialized on one static
 * lock.
 */
package DalmeTix.IDEBridge;

import DalmeTix.Enums.ATADeviceLocation;

import Common.AtolaLogger;
import Common.Helper;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

public final class MSCBOTDevice {

    /**
     * Request codes for vendor control transfers; only VRQ_RSTCOMPL and VRQ_LUNINFO are sent by
     * the code below.
     */
    public static final byte VRQ_XMEM = (byte)0xa0;
    public static final byte VRQ_LUNINFO = (byte)0xc0;
    public static final byte VRQ_STAMP = (byte)0xc1;
    public static final byte VRQ_BSYTMOUT = (byte)0xc2;
    public static final byte VRQ_RSTCOMPL = (byte)0xc3;
    public static final byte VRQ_RESCAN = (byte)0xd0;
    public static final byte VRQ_DATAMEM = (byte)0xd1;
    public static final byte VRQ_STACKPTR = (byte)0xd2;
    public static final byte VRQ_STACK = (byte)0xd3;

    /**
     * Native read and write results are compared against these; in BotCommand an abort or a
     * timeout triggers MassStorageReset and returns bcAborted or bcTimeout with this code.
     */
    private static final int ERROR_OPERATION_ABORTED = -995;
    private static final int ERROR_TIMEOUT = -110;
    // If the device handle used in the function call is not valid.
    public static final int DEVICE_HANDLE_NULL_STATUS = -13;

    /**
     * Serialized as the first field of every command packet; incoming status blocks are checked
     * against a separate constant instead.
     */
    protected static final int BOT_Signature = 0x43425355;

    /**
     * Static, so commands issued through different instances still never interleave their command,
     * data and status phases.
     */
    private final static Object __CommandLock = new Object();
    /**
     * One-byte target for the reset-completion control read; it is static and shared by all
     * instances.
     */
    private final static byte[] __ResetCheckSegment = new byte[1];

    /**
     * Holds the serialized command; at most 15 + 16 = 31 bytes of its 64 are sent.
     */
    private final byte[] __PktBuffer;
    /**
     * Sized exactly to the 13-byte status block read after each command.
     */
    private final byte[] __CSWBuffer;

    private final BinaryDataFormatter __BinaryFormatter;

    /**
     * Set before waiting on __CommandLock, so IsBusy also reports true while a caller is queued
     * for the lock.
     */
    private boolean __IsBusy;
    /**
     * Tag of the next command, starting at 1; the status block must echo the tag that was sent.
     */
    private int __PacketCounter;

    private final int __InterfaceNumber;
    private final byte __GPIOIndex;

    public static final int IDE_BRIDGE_VENDOR_ID = 0xa71a; // 42778
    public static final int IDE_BRIDGE_PRODUCT_ID = 0x6830; // 26672

    public MSCBOTDevice() {
        __GPIOIndex = 0;
        __InterfaceNumber = 0;
        __BinaryFormatter = new BinaryDataFormatter();
        __PktBuffer = new byte[64];
        __CSWBuffer = new byte[13];
        __IsBusy = false;
        __PacketCounter = 1;

        // Registers the bridge's product and vendor ids with the native layer; Close releases it
        // by product id alone.
        Native.Initialize(IDE_BRIDGE_PRODUCT_ID, IDE_BRIDGE_VENDOR_ID);
    }

    /**
     * Runs after the reset control transfer and device reset. It blocks until the bridge reports
     * completion, then reinitializes the channel only when param is an ATADeviceLocation; any
     * other param leaves the channel untouched.
     */
    private void OnMassStorageReset(IDEBridgeChannel channel, Object param) throws MSCBOTDeviceException {
        // poll up to 1200 times at 100 ms intervals (2 minutes)
        int initCheckCount = 0;
        while ((!IsResetCompleted()) && (initCheckCount < 1200)) {
            initCheckCount++;
            Helper.ThreadSleep(100);
        }

        // The counter reaches 1200 only when the loop ran out without seeing completion.
        if (initCheckCount >= 1200) {
            throw new MSCBOTDeviceException("Bridge was not initialized in 2 minutes");
        }

        if (param instanceof ATADeviceLocation) {
                channel.InitChannel((ATADeviceLocation)param);
        }
    }

    /**
     * The byte is signed, so only 0x01 to 0x7F count as complete; 0x80 is read as -128 and reports
     * not complete.
     */
    private boolean IsResetCompleted() throws MSCBOTDeviceException {
        if (!USB.Instance().ControlRead(
                0xC0, VRQ_RSTCOMPL, 0, 0, __ResetCheckSegment, 1)) {
            throw new MSCBOTDeviceException("IsResetCompleted check error");
        }

        byte b = __ResetCheckSegment[0];
        return b > 0;
    }

    /**
     * The result code is bcOk, bcError, bcAborted or bcTimeout. The number is the data byte count
     * on success, or the failing native code, status-read count or sentinel otherwise. Seg may be
     * a byte[] or a ByteBuffer; TransferSize must fit in its length or capacity, or be 0 with Seg
     * null.
     */
    public BotCommandResultWithData BotCommand(
            IDEBridgeChannel channel, boolean useOperationLed, byte[] CBW,
            byte Flags, byte lun, int TransferSize, int WriteTimeout, int ReadTimeout,
            Object Seg, Object param) {

        // either byte[] array or ByteBuffer. Never both!
        byte[] array = null;
        ByteBuffer buffer = null;
        boolean isByteBuffer = false;

        if (Seg instanceof byte[]) {
            array = ((byte[])Seg);
        }

        if (Seg instanceof ByteBuffer) {
            buffer = ((ByteBuffer)Seg);
            isByteBuffer = true;
        }

        int byteCount = 0;
        // With no data phase the size check below needs no buffer, so byteCount stays 0.
        if (TransferSize > 0) byteCount = (isByteBuffer ? buffer.capacity() : array.length);

        // proceed only when there is no data phase or the buffer can hold TransferSize bytes
        if (((Seg == null) && (TransferSize == 0)) || (Seg != null && TransferSize <= byteCount)) {

            // The packet length is 15 header bytes plus the CBW, so 16 bytes keeps it within the
            // 31 the protocol layout allows.
            if (CBW.length > 16) {
                throw new IllegalArgumentException("Found BUG: Invalid CBW size: " + CBW.length);
            }

            // direction bit set: data goes from device to host
            boolean is_read = (Flags & 0x80) == 0x80;
            int result;
            //use exclusive access

            try {
                __IsBusy = true;
                synchronized (__CommandLock) {

                    // make sure that endpoints are not in a stalled state
                    if ((InputEndpointStatus() & 1) == 1) {
                        ResetInPipe();
                    }
                    if ((OutputEndpointStatus() & 1) == 1) {
                        ResetOutPipe();
                    }

                    // The tag is captured before the increment, so the checks against the status
                    // block compare with the value actually sent.
                    int tagCounter = __PacketCounter;
                    __BinaryFormatter.SerializeToArray(
                            __PktBuffer, BOT_Signature, tagCounter,
                            TransferSize, Flags, lun, (byte) CBW.length, CBW);

                    __PacketCounter++;

                    // For a 10-byte CBW this writes 15 + 10 = 25 bytes from __PktBuffer.
                    result = USB.Instance().Write(__PktBuffer, (15 + CBW.length), WriteTimeout);
                    if (result < 0) {
                        // A missing device handle returns an error directly instead of throwing,
                        // and no reset is attempted.
                        if (result == DEVICE_HANDLE_NULL_STATUS) {
                            return new BotCommandResultWithData(BotCommandResult.bcError, result);
                        }
                        throw new MSCBOTDeviceException("Write bulk command device error: " + result +
                                " IEP: " + InputEndpointStatus() + " OEP: " + OutputEndpointStatus());
                    }

                    // determine if this is a read command
                    if (is_read) {
                        if (TransferSize > 0) {
                            // read
                            if (ReadTimeout != 0) {
                                // read in slices of at most one second so an abort request is noticed

                                int completedTimeout = 0;

                                // With ReadTimeout 2500 and no data arriving, the slices are 1000,
                                // 1000 and 500 ms, and channel.IsAborted is checked before each
                                // one. An abort clears the flag on the channel and reports
                                // ERROR_OPERATION_ABORTED.
                                while (completedTimeout < ReadTimeout) {
                                    if (channel.IsAborted()) {
                                        channel.CancelAbortCurrentOperation();
                                        result = ERROR_OPERATION_ABORTED;
                                        break;
                                    }

                                    int timeoutToUse;

                                    if (ReadTimeout >= completedTimeout + 1000) {
                                        timeoutToUse = 1000;
                                    } else {
                                        timeoutToUse = ReadTimeout - completedTimeout;
                                    }

                                    if (isByteBuffer) {
                                        result = USB.Instance().Read(buffer, TransferSize, timeoutToUse);
                                    } else {
                                        result = USB.Instance().Read(array, TransferSize, timeoutToUse);
                                    }

                                    // Any non-positive result is treated as an expired slice and
                                    // retried; the first positive count ends the loop. If time
                                    // runs out, result keeps the last slice's code.
                                    if (result == ERROR_TIMEOUT || result <= 0) {
                                        completedTimeout += timeoutToUse;
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                // A ReadTimeout of 0 is passed straight to a single read without
                                // abort polling.
                                if (isByteBuffer) {
                                    result = USB.Instance().Read(buffer, TransferSize, ReadTimeout);
                                } else {
                                    result = USB.Instance().Read(array, TransferSize, ReadTimeout);
                                }
                            }
                        }

                        // The reset runs before returning; if it throws, the catch below turns the
                        // outcome into bcError with -9999 instead.
                        if ((result == ERROR_OPERATION_ABORTED) || (result == ERROR_TIMEOUT)) {
                            AtolaLogger.WriteError("Operation aborted or Error timeout during USBRead");
                            MassStorageReset(channel, param);
                            if (result == ERROR_OPERATION_ABORTED) {
                                return new BotCommandResultWithData(BotCommandResult.bcAborted, result);
                            } else {
                                return new BotCommandResultWithData(BotCommandResult.bcTimeout, result);
                            }
                        }

                        // Other device errors reset the input pipe but still go on to read the
                        // status block.
                        if (result < 0) { // device reported error here!
                            ResetInPipe();
                            AtolaLogger.Write("Resetting In Pipe: " + result);
                        }

                        if ((InputEndpointStatus() & 1) == 1) {
                            ResetInPipe();
                        }
                        if ((OutputEndpointStatus() & 1) == 1) {
                            ResetOutPipe();
                        }
                    } else { // writing
                        if (TransferSize > 0) {
                            // write
                            if (isByteBuffer) {
                                result = USB.Instance().Write(buffer, TransferSize, WriteTimeout);
                            } else {
                                result = USB.Instance().Write(array, TransferSize, WriteTimeout);
                            }
                        }
                        if ((result == ERROR_OPERATION_ABORTED) || (result == ERROR_TIMEOUT)) {
                            AtolaLogger.Write("Operation aborted or Error timeout during USBWrite");
                            MassStorageReset(channel, param);
                            if (result == ERROR_OPERATION_ABORTED) {
                                return new BotCommandResultWithData(BotCommandResult.bcAborted, result);
                            } else {
                                return new BotCommandResultWithData(BotCommandResult.bcTimeout, result);
                            }
                        }
                        if (result < 0) { // device reported error here!
                            ResetOutPipe();
                            AtolaLogger.Write("Resetting Out Pipe: " + result);
                        }
                    }

                    // a short read may carry the 13-byte CSW at the end of the data
                    if (is_read && result >= 13 && result != TransferSize && TransferSize > 0) {
                        BotResponse receivedCSW;

                        if (isByteBuffer) {
                            receivedCSW = BotResponse.Deserialize(buffer, (result - 13));
                        } else {
                            receivedCSW = BotResponse.Deserialize(array, (result - 13), __BinaryFormatter);
                        }
                        // Both signature and tag must match. Otherwise the trailing bytes are
                        // treated as data and the separate status read below still happens.
                        if (receivedCSW.Signature() == 1396855637 && receivedCSW.Tag() == tagCounter) {
                            result -= 13;

                            if (receivedCSW.CSWStatus() == 2) {
                                AtolaLogger.Write("CSW.CCSStatus == 2 (Phase error). Sending MassStorage Reset.");
                                MassStorageReset(channel, param);
                                return new BotCommandResultWithData(BotCommandResult.bcError, result);
                            }
                            if (result == TransferSize) {
                                return new BotCommandResultWithData(BotCommandResult.bcOk, result);
                            } else {
                                return new BotCommandResultWithData(BotCommandResult.bcError, result);
                            }
                        }
                    }

                    // A short read is recorded here but reported only after the status block is
                    // checked, so the device's status is still consumed.
                    boolean return_with_error = (result != TransferSize) && (is_read);
                    // The status read uses ReadTimeout in one call, with no slicing and no abort
                    // polling.
                    int statusRes = USB.Instance().Read(__CSWBuffer, __CSWBuffer.length, ReadTimeout);
                    if ((statusRes == ERROR_OPERATION_ABORTED) || (statusRes == ERROR_TIMEOUT)) {
                        AtolaLogger.Write("Operation aborted or Error timeout during USBRead");
                        MassStorageReset(channel, param);
                        if (statusRes == ERROR_OPERATION_ABORTED) {
                            return new BotCommandResultWithData(BotCommandResult.bcAborted, statusRes);
                        } else {
                            return new BotCommandResultWithData(BotCommandResult.bcTimeout, statusRes);
                        }
                    }
                    // One retry after resetting the input pipe. Even if the retry succeeds,
                    // return_with_error forces bcError; a second failure resets the device.
                    if (statusRes < 0) {
                            return_with_error = true; //need this bc we repeat the reading !
                            ResetInPipe();
                            statusRes = USB.Instance().Read(__CSWBuffer, __CSWBuffer.length, ReadTimeout);
                            if (statusRes < 0) {
                                AtolaLogger.Write("MessStorage Reset. Error Code: " + statusRes);
                                MassStorageReset(channel, param);
                                return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                            }
                    }
                    BotResponse CSW = BotResponse.Deserialize(__CSWBuffer, 0, __BinaryFormatter);

                    // Error returns from here on carry statusRes, the byte count of the status
                    // read, not the data count.
                    if (CSW.Signature() != 1396855637) {
                        AtolaLogger.Write("Wrong Signature. MessStorage Reset.");
                        MassStorageReset(channel, param);
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    }

                    // The thrown exception is caught below, so a tag mismatch surfaces as bcError
                    // with -9999, without a reset.
                    if (CSW.Tag() != tagCounter) {
                        throw new MSCBOTDeviceException("Wrong bulk packet from device");
                    }

                    // Status 2 triggers a full reset before reporting the error; status 1 below
                    // reports an error without any reset.
                    if (CSW.CSWStatus() == 2) {
                        AtolaLogger.Write("CSW.CCSStatus == 2 (Phase error). Sending MassStorage Reset.");
                            MassStorageReset(channel, param);
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    }
                    if (CSW.CSWStatus() == 1) {
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    }
                    if (return_with_error){
                        return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
                    }

                    // Success returns the data-phase byte count; for a write with no data this is
                    // still the header write count from the first Write.
                    return new BotCommandResultWithData(BotCommandResult.bcOk, result);
                }

            } catch (MSCBOTDeviceException e) {
                AtolaLogger.WriteWarning(e);
                return new BotCommandResultWithData(BotCommandResult.bcError, -9999);
            } finally {
                __IsBusy = false; // set IsBusy to false and go from here
            }
        }
        // Reached when the buffer is smaller than TransferSize, or when Seg and TransferSize
        // disagree about having a data phase; -3333 marks this case.
        AtolaLogger.WriteError("Found BUG: buffer too small to transfer " + TransferSize + " bytes");
        return new BotCommandResultWithData(BotCommandResult.bcError, -3333);
    }

    public void RequestReinitAfterMassStorageReset() {
    }

    /**
     * deviceCount goes in the value field and lun in the index field of the vendor control write,
     * and the whole of lunData.Data() is sent.
     */
    public void UpdateLunInfo(byte deviceCount, byte lun, LUNData lunData) throws MSCBOTDeviceException {
        if (lunData == null) {
            throw new IllegalArgumentException("lunData");
        }

        if (!USB.Instance().ControlWrite((byte)0x40, VRQ_LUNINFO, deviceCount,lun, lunData.Data(), lunData.Data().length)) {
            throw new MSCBOTDeviceException("UpdateLunInfo error");
        }
    }

    /**
     * Returns bytes.length on success, not the number of bytes the device actually supplied.
     */
    public int GetLunInfo(byte [] bytes) throws MSCBOTDeviceException {

        if (!USB.Instance().ControlRead(0xC0, VRQ_LUNINFO, 0, 0, bytes, bytes.length)) {
            throw new MSCBOTDeviceException("UpdateLunInfo error");
        }
        return bytes.length;
    }

    /**
     * Order matters: the class-specific reset transfer goes first, then the USB device reset, then
     * OnMassStorageReset polls until the bridge reports completion.
     */
    public void MassStorageReset(IDEBridgeChannel channel, Object param) throws MSCBOTDeviceException {

        // 0x21 in binary is 0010 0001;
        // request number 0xff means resetting;
        if (!USB.Instance().ControlWrite((byte)0x21, 0xff, 0, __InterfaceNumber, new byte[0], 0)) {
            throw new MSCBOTDeviceException("MassStorageReset error");
        }

        USB.Instance().USBReset();

        OnMassStorageReset(channel, param);
    }

    /**
     * USB clamps negative status to 0, so a failed query reads as bit 0 clear and BotCommand skips
     * the pipe reset.
     */
    public int GetEndpointStatus(int Endpoint) {
        return USB.Instance().GetEndpointStatus(Endpoint);
    }

    public int InputEndpointStatus() throws MSCBOTDeviceException {
        return GetEndpointStatus(USB.READ_ENDPOINT);
    }

    public int OutputEndpointStatus() throws MSCBOTDeviceException {
        return GetEndpointStatus(USB.WRITE_ENDPOINT);
    }

    /**
     * Resets the pipe of the bulk read endpoint; a negative native result becomes an exception,
     * which BotCommand converts to bcError.
     */
    public void ResetInPipe() throws MSCBOTDeviceException {
        int ep = USB.READ_ENDPOINT;
        if (!USB.Instance().USBResetPipe(ep)) {
            throw new MSCBOTDeviceException("Device pipe reset error: " + ep);
        }
    }

    public void ResetOutPipe() throws MSCBOTDeviceException {
        int ep = USB.WRITE_ENDPOINT;
        if (!USB.Instance().USBResetPipe(ep)) {
            throw new MSCBOTDeviceException("Device pipe reset error: " + ep);
        }
    }

    /**
     * Reads the flag without taking __CommandLock.
     */
    boolean IsBusy(){
        return __IsBusy;
    }

    boolean Reset(){
        return USB.Instance().USBReset();
    }

    void Close() {
        Native.Close(IDE_BRIDGE_PRODUCT_ID);
    }
}
