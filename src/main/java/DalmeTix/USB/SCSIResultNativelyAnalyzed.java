package DalmeTix.USB;

import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIResultBase;

import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * Turns a status code already classified by native code into a disk result. Only a timeout keeps
 * its own result; every other failure code becomes a plain error.
 */
public class SCSIResultNativelyAnalyzed extends SCSIResultBase {
    // command executed without errors
    private static final int STATUS_OK = 0x00;

    // An error occurred with the IOCTL.
    private static final int STATUS_IOCTL_ERROR = -1;
    // The command took too long.
    private static final int STATUS_TIMEOUT = 0x01;
    // The command was aborted.
    private static final int STATUS_ABORTED = 0x02;
    // The device was not ready.
    private static final int STATUS_NOT_READY = 0x03;
    // The command was not supported.
    private static final int STATUS_INVALID_OP = 0x04;
    // An illegal request.
    private static final int STATUS_ILLEGAL_REQ = 0x05;
    // A hardware error occurred.
    private static final int STATUS_MEDIUM_HARD = 0x06;
    // The device changed from an earlier known state.
    private static final int STATUS_UNIT_ATTENTION = 0x07;
    // Any other error.
    private static final int STATUS_OTHER_ERROR = 0x08;

    // The device the command was sent to.
    private final SCSIDisk __Device;
    // Status of executed command.
    private final int __CommandResult;

    public SCSIResultNativelyAnalyzed(int commandResult, SCSIDisk device, byte[] cdb, DataDirection dataDirection,
                                      ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        super(cdb, dataDirection, dataBuffer, dataBufferSize, timeout);

        __CommandResult = commandResult;
        __Device = device;
    }

    @Override
    public Result Analyze(long commandTimeInNs) {
        DiskResult scsiResult = DiskResult.Ok;

        // Only the listed codes are accepted. Any other value throws instead of being reported as
        // a result.
        switch (__CommandResult) {
            case STATUS_OK:
                // Result is OK - nothing to do;
                break;
            case STATUS_TIMEOUT:
                scsiResult = DiskResult.Timeout;
                break;

            case STATUS_ABORTED:
            case STATUS_NOT_READY:
            case STATUS_INVALID_OP:
            case STATUS_ILLEGAL_REQ:
            case STATUS_MEDIUM_HARD:
            case STATUS_UNIT_ATTENTION:
            case STATUS_OTHER_ERROR:
                scsiResult = DiskResult.Error;
                break;
            // An IOCTL failure means the device handle is unusable. A USB device is marked
            // disconnected on its channel and closed; any other disk just gets an error.
            case STATUS_IOCTL_ERROR:
                if (__Device instanceof USBDevice) {
                    USBDevice usbDevice = (USBDevice) __Device;
                    usbDevice.Channel().SetDeviceConnected(false);
                    usbDevice.CloseDevice();
                }
                scsiResult = DiskResult.Error;
                break;
            default:
                throw new IllegalArgumentException("Execute command wrong status: "+__CommandResult);
        }

        // The data buffer is attached even when the command failed.
        Result result = new Result(scsiResult, __DataBuffer, __DataBufferSize);
        result.SetElapsedTimeInNs(commandTimeInNs);
        // Only a data-in command has received bytes worth copying into the result.
        if (__DataDirection == DataDirection.ddIn) {
            result.SetBytesResult();
        }

        return result;
    }

    /**
     * Used when the device could not be opened. Analyze then disconnects and closes the device
     * through the IOCTL error path.
     */
    public static SCSIResultNativelyAnalyzed OpenDeviceError(USBDevice device, byte[] cdb, DataDirection dataDirection,
                                                             ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        return new SCSIResultNativelyAnalyzed(STATUS_IOCTL_ERROR, device, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }
}
