/*
 * Drives a Linux SCSI disk through its /dev/sd node by opening and caching one native handle,
 * building command descriptor blocks and sending them through Native, then turning each reply into
 * a Result. Descriptor commands all pass through ExecuteCommand and then the synchronized
 * ExecuteCmd, which opens the handle on demand, times the call with the shared stopwatch and hands
 * the reply to Analyze. Model, firmware and serial number come from Inquiry data cached in
 * __InquiryData, while SMART, health and grown-defect queries run smartctl or sg_reassign in the
 * shell and parse the text. Reads, writes and verifies ask DarthVader first and skip the device
 * when it reports a fault.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.CommonConstants;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;
import Common.ShellHelper;

import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SCSIDisk extends ATADisk {
    protected static final int SCSI_10_CMD_LEN = 10;

    protected static final int SCSI_16_CMD_LEN = 16;

    /**
     * Negative flags passed to Native as the data transfer direction. DataDirectionToFlag maps
     * DataDirection onto these three values.
     */
    protected static final int SCSI_DATA_NONE = -1;

    protected static final int SCSI_DATA_TO_DEVICE = -2;

    protected static final int SCSI_DATA_FROM_DEVICE = -3;

    /**
     * Length of the sense area for each command, in bytes.
     */
    protected static final int SENSE_BUFFER_LENGTH = 32;

    /**
     * Largest LBA that fits the four LBA bytes of a 10-byte command block.
     */
    protected static final long SCSI_10_MAX_LBA = 0xFFFFFFFFl;

    private static final String SMART_STATUS = "SMART Health Status";
    private static final String ERROR_COUNT = "Non-medium error count:";
    private static final String SMART_SELF_TEST = "SMART Self-test log";
    private static final String NO_SELF_TEST = "No self-tests have been logged";
    private static final String LONG_EXTENDED_TEST = "Long (extended) Self Test duration:";
    private static final String ERROR_COUNRTER_LOG = "Error counter log";

    /**
     * Shared by every instance, so native close calls never overlap across disks. The per-instance
     * __OpenDeviceLock is taken first whenever both are held.
     */
    protected static final Object __OpenCloseDeviceLockObject = new Object();
    protected static final String DEV_SD = "/dev/sd";
    /**
     * Suffix after DEV_SD; for example "b" gives the node /dev/sdb. It can change at run time
     * through recovery or UpdateScsiData.
     */
    protected String __DeviceLetters;
    //guards opening and closing of the device handle
    private final Object __OpenDeviceLock = new Object();

    /**
     * Starts as an empty array and is replaced, never set to null, by SetInquiryData. Model and
     * FirmwareRevision read fixed offsets from it.
     */
    protected byte[] __InquiryData;

    protected String __SerialNumber;

    protected Result __LastOperationResult;

    /**
     * One stopwatch serves both ExecuteCmd and ScsiReadVerify, so the elapsed time is only
     * meaningful right after the call that started it.
     */
    protected final Stopwatch __StopWatch;


    /**
     * Volatile so that IsBusy, called from another thread, sees the flag that the command methods
     * set and clear in finally blocks.
     */
    protected volatile boolean __IsBusy;

    /**
     * When true, OpenDeviceAssigningId never asks Native for a writable handle, whatever write
     * mode a caller requests.
     */
    protected boolean __IsReadOnly = false;

    /** Whether the handle held was opened for writing. */
    private boolean __OpenDeviceWrites;


    /**
     * The base disk is always placed at the master location with an empty byte array. The handle
     * starts at -1, so the first command opens the device.
     */
    public SCSIDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, ATADeviceLocation.dlMaster, linuxDeviceId, new byte[0]);

        __InquiryData = new byte[0];
        __DeviceLetters = deviceLetters;
        __OpenDeviceID = -1;
        __StopWatch = Stopwatch.createUnstarted();
    }

    /**
     * Used when opening fails: waits up to 2000 ms for ready, asks the channel for the current
     * disk letters and reopens read-write. If the device is not ready, the handle stays at -1.
     */
    private void RecoverUpdatingDiskLetters() {
        ATAResult readyRes = WaitRDY(2000);
        if (readyRes == ATAResult.ataOk) {
            __DeviceLetters = SCSIChannel().DiskLetters();
            OpenDeviceAssigningId(true, true);
        }
    }

    /**
     * Opens only when the device node exists; otherwise it stores -1 so callers see failure
     * instead of an exception. The write flag it records drives the reopen test in OpenDevice.
     */
    private void OpenDeviceAssigningId(boolean readMode, boolean writeMode) {
        if (new File(DEV_SD + __DeviceLetters).exists()) {
            __OpenDeviceWrites = !__IsReadOnly && writeMode;
            __OpenDeviceID = Native.OpenDevice(DEV_SD + __DeviceLetters, readMode, __OpenDeviceWrites);
        } else
            __OpenDeviceID = -1;
    }

    /**
     * Builds the failure reply that ExecuteCmd returns when no handle could be opened, so Analyze
     * still yields a Result rather than an exception.
     */
    protected SCSIResultBase CreateNativeBufferErrorResult(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        return SCSIResultSenseBuffer.OpenDeviceError(cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    /**
     * Byte 0 holds the opcode, bytes 2 to 9 the LBA big-endian, and bytes 10 to 13 the count;
     * bytes 1, 14 and 15 stay zero. For example, LBA 0x100000000 puts 1 in byte 5 and zeros in
     * bytes 6 to 9.
     */
    protected static byte[] CreateScsi16CommandBlock(byte commandByte, long LBA, int sectorsCount) {
        byte[] command = new byte[SCSI_16_CMD_LEN];
        command[0] = commandByte;

        command[2] = (byte) ((LBA >> 56) & 0xFF);
        command[3] = (byte) ((LBA >> 48) & 0xFF);
        command[4] = (byte) ((LBA >> 40) & 0xFF);
        command[5] = (byte) ((LBA >> 32) & 0xFF);
        command[6] = (byte) ((LBA >> 24) & 0xFF);
        command[7] = (byte) ((LBA >> 16) & 0xFF);
        command[8] = (byte) ((LBA >> 8) & 0xFF);
        command[9] = (byte) (LBA & 0xFF);

        command[10] = (byte) ((sectorsCount >> 24) & 0xFF);
        command[11] = (byte) ((sectorsCount >> 16) & 0xFF);
        command[12] = (byte) ((sectorsCount >> 8) & 0xFF);
        command[13] = (byte) (sectorsCount & 0xFF);

        return command;
    }

    /**
     * The LBA takes bytes 2 to 5 and the count bytes 7 and 8, so higher bits are dropped. A count
     * of 0x12345 is encoded as 0x23, 0x45, and any LBA above SCSI_10_MAX_LBA loses its top four
     * bytes.
     */
    protected static byte[] CreateScsi10CommandBlock(byte commandByte, long LBA, int sectorsCount) {
        byte[] command = new byte[SCSI_10_CMD_LEN];
        command[0] = commandByte;
        command[1] = 0;

        command[2] = (byte) ((LBA >> 24) & 0xFF);
        command[3] = (byte) ((LBA >> 16) & 0xFF);
        command[4] = (byte) ((LBA >> 8) & 0xFF);
        command[5] = (byte) (LBA & 0xFF);
        command[6] = 0;
        command[7] = (byte) ((sectorsCount >> 8) & 0xFF);
        command[8] = (byte) (sectorsCount & 0xFF);
        command[9] = 0;

        return command;
    }

    /**
     * This cast throws ClassCastException if the disk was built on a channel of another type.
     */
    protected SCSIChannel SCSIChannel() {
        return (SCSIChannel) __Channel;
    }

    protected void SetInquiryData(byte[] data) {
        if (data == null)
            throw new IllegalArgumentException("data");

        __InquiryData = data;
    }

    /**
     * Reads queue/physical_block_size under the given block device directory. If the file is
     * absent, or reading or parsing it fails, it logs the failure and returns 512.
     */
    protected int GetPhysicalSectorSize(String blockDevicePath) {
        int physicalSectorSize = 512;
        try {
            File fileWithPhysicalSectorSize = new File(blockDevicePath + "/queue/physical_block_size");
            if (fileWithPhysicalSectorSize.exists()) {
                physicalSectorSize = Integer.parseInt(Helper.ReadTextFile(fileWithPhysicalSectorSize).trim());
            }
        } catch (IOException | NumberFormatException ex) {
            AtolaLogger.Write("Could not determine physical sector size");
        }
        return physicalSectorSize;
    }

    @Override
    public boolean IsBusy() {
        return __IsBusy;
    }

    @Override
    public String Model() {
        // Inquiry bytes 16 to 31 hold the model text, so at least 32 bytes are needed. The padding
        // is trimmed away.
        if (__InquiryData != null && __InquiryData.length >= 32) {
            byte[] bytes = new byte[16];
            System.arraycopy(__InquiryData, 16, bytes, 0, bytes.length);
            return new String(bytes).trim();
        } else
            return "";
    }

    @Override
    public String FirmwareRevision() {
        // Uses the four bytes from offset 32, so it needs 36 bytes of Inquiry data.
        if (__InquiryData != null && __InquiryData.length >= 36) {
            byte[] bytes = new byte[4];
            System.arraycopy(__InquiryData, 32, bytes, 0, bytes.length);
            return new String(bytes).trim();
        } else
            return "";
    }

    @Override
    public String SerialNumber() {
        if(__SerialNumber == null)
            return "";
        return __SerialNumber;
    }

    public String DeviceLetters() {
        return __DeviceLetters;
    }

    @Override
    public boolean LBA48Supported() {
        return true;
    }

    /**
     * Asks for read and write mode, and this is the form ExecuteCmd and ScsiReadVerify use.
     */
    public int OpenDevice() {
        return OpenDevice(true, true);
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        boolean deviceFileExists = new File(DEV_SD + __DeviceLetters).exists();
        // Reopen when the device node has vanished, no handle is held, or a write is asked of a
        // writable disk whose handle was opened for reading only (the new one reads and writes).
        // Otherwise the existing handle is returned, whatever modes are requested.
        boolean reopenForWriting = writeMode && !__IsReadOnly && __OpenDeviceID >= 0 && !__OpenDeviceWrites;
        // The first test runs outside the lock, so two threads can both pass it; the second then
        // reopens and overwrites the handle the first stored.
        if (!deviceFileExists || __OpenDeviceID < 0 || reopenForWriting) {
            synchronized (__OpenDeviceLock) {
                if (reopenForWriting)
                    Close(__OpenDeviceID);
                // When reopening for writing, read mode is kept even if the caller asked only to
                // write, so earlier readers still hold a readable handle.
                OpenDeviceAssigningId(readMode || reopenForWriting, writeMode);
                // Recovery runs only on a SCSIChannel, because it needs that channel's
                // DiskLetters.
                if (__OpenDeviceID < 0 && __Channel instanceof SCSIChannel) {
                    RecoverUpdatingDiskLetters();
                }
            }
        }

        return __OpenDeviceID;
    }

    @Override
    public void Close(int deviceId) {
        // Negative ids mean no handle is held, so there is nothing to close.
        if (deviceId < 0)
            return;

        synchronized (__OpenCloseDeviceLockObject) {
            // Whatever id is passed, the stored handle is reset to -1 afterwards, so the next
            // OpenDevice opens a new one.
            Native.CloseDevice(deviceId);
            __OpenDeviceID = -1;
        }
    }

    /**
     * Takes the instance lock, then the static lock inside Close. This keeps a close from running
     * while OpenDevice is reopening.
     */
    public void CloseDevice() {
        synchronized (__OpenDeviceLock) {
            if (__OpenDeviceID > 0) {
                Close(__OpenDeviceID);
                __OpenDeviceID = -1;
            }
        }
    }

    /**
     * Sends a 6-byte diagnostic block; functionCode picks what goes into byte 1. -1 sets 0x04, -2
     * sends an 8-byte parameter list, 0 sets 0x10, and any other value goes into bits 7 to 5; for
     * example 5 gives (5 & 7) << 5 = 0xA0.
     */
    public Result ScsiSendDiagnostic(byte functionCode) {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();

        byte[] cdb = new byte[6];
        cdb[0] = 0x1D;
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = 0;
        cdb[5] = 0;

        if (-1 == functionCode) //Default self-test
        {
            cdb[1] = 0x04;
        } else if (-2 == functionCode) //Send diagnostic page with parameter list
        {
            cdb[1] = 0x10;
            cdb[3] = 0;
            cdb[4] = 8;
            // The eight parameter bytes go into the channel's shared copy buffer, and
            // ExecuteCommand sends that same buffer with size 8 below.
            buffer.Buffer().put(0, (byte) 0x80);
            buffer.Buffer().put(1, (byte) 0);
            buffer.Buffer().put(2, (byte) 0);
            buffer.Buffer().put(3, (byte) 4);
            buffer.Buffer().put(4, (byte) 3);
            buffer.Buffer().put(5, (byte) 0);
            buffer.Buffer().put(6, (byte) 0);
            buffer.Buffer().put(7, (byte) 0);
        } else if (0 != functionCode) {
            cdb[1] = (byte) ((functionCode & 0x07) << 5);
        } else {
            cdb[1] = 0x10;
        }

        Result result;
        // Both calls allow 43200000 ms, that is 12 hours, because a long self-test may not return
        // for a long time.
        if (-2 != functionCode)
            result = ExecuteCommand(cdb, DataDirection.ddNone, 0, 43200000);
        else
            result = ExecuteCommand(cdb, DataDirection.ddOut, 8, 43200000); //For Diag Page request response

        return result;
    }

    public Result SmartStatus() {
        String dev = DEV_SD + __DeviceLetters;
        // Only the text of smartctl -H decides the outcome; the exit status is not looked at.
        String script = "smartctl -H " + dev;
        String out = ShellHelper.RunShellCommandStdOut(script);
        Result res;
        String smartRes = "SMART Health Status: ";
        if (out.contains(smartRes)) {
            res = new Result(true);

            // Everything after the marker to the end of the output becomes the text result,
            // including any lines that follow.
            String status = out.substring(out.indexOf(smartRes) + smartRes.length());
            res.SetTextResult(status);
        } else if (out.contains("PASSED")) {
            res = new Result(true);
            String status = "GOOD";
            res.SetTextResult(status);
        } else {
            res = new Result(false);
        }

        return res;
    }

    /**
     * Maps the two flags to codes 1, 2, 5 or 6 for ScsiSendDiagnostic. For example, a foreground
     * extended test sends 6, which puts 0xC0 in byte 1.
     */
    public Result SmartTest(boolean foreground, boolean extended) {
        byte testCode;
        if (foreground) {
            if (extended)
                testCode = 0x6;
            else
                testCode = 0x5;
        } else {
            if (extended)
                testCode = 0x2;
            else
                testCode = 0x1;
        }

        Result res = ScsiSendDiagnostic(testCode);
        return res;
    }

    /**
     * Known failure phrases replace the output with a short message. "No such device" leaves it
     * empty, so that Result gets no text.
     */
    public Result CheckSmartEnabled(String smartctlOut) {
        Result res;
        if (smartctlOut.contains("Device does not support SMART")) {
            res = new Result(false);
            smartctlOut = "Smart unsupported";
        } else if (smartctlOut.contains("failed: No such device")) {
            res = new Result(false);
            smartctlOut = "";
        } else if (smartctlOut.contains("SMART Disabled")) {
            res = new Result(false);
            smartctlOut = "Smart disabled";
        } else {
            res = new Result(true);

        }

        // Every non-empty text, the short messages included, goes through FormatSasSmartResult.
        if (smartctlOut.length() > 0) {
            res.SetTextResult(FormatSasSmartResult(smartctlOut));
        }

        return res;
    }

    /**
     * Cuts the output from the health status line onward. It pulls out the error-count and
     * long-test-duration lines and drops the no-self-test and GLTSD lines. The pulled lines are
     * put back where the error counter log header stands, followed by that header.
     */
    private String FormatSasSmartResult(String smartSas) {
        String result = smartSas;
        int index = result.indexOf(SMART_STATUS);
        if (index >= 0) {
            result = result.substring(index);
        }
        String[] parsed = result.split("\n");
        ArrayList<String> formattedLines = new ArrayList<>();
        StringBuilder resultBuilder = new StringBuilder();
        int parsedArrayLength = parsed.length;
        // The first pass blanks the pulled lines so that the second pass, which skips empty lines,
        // does not print them twice.
        for (int i = 0; i < parsedArrayLength; i++) {
            if (parsed[i].contains(ERROR_COUNT) || parsed[i].contains(LONG_EXTENDED_TEST)) {
                formattedLines.add(parsed[i]);
                parsed[i] = "";
            }
        }

        for (int i = 0; i < parsedArrayLength; i++) {
            if (!parsed[i].isEmpty()) {
                if (parsed[i].contains(SMART_STATUS)) {
                    parsed[i] += CommonConstants.NEW_LINE;
                }
                if (parsed[i].contains(NO_SELF_TEST) || parsed[i].contains("[GLTSD (Global Logging")) {
                    continue;
                }
                if (parsed[i].contains(SMART_SELF_TEST)) {
                    parsed[i] = CommonConstants.NEW_LINE + parsed[i];
                }
                if (parsed[i].contains(ERROR_COUNRTER_LOG)) {
                    formattedLines.add(CommonConstants.NEW_LINE + parsed[i]);
                    // formattedLines now ends with the header, so the replacement reads as a
                    // newline, the pulled lines, then the header.
                    parsed[i] = CommonConstants.NEW_LINE + Joiner.on(CommonConstants.NEW_LINE).join(formattedLines.toArray());
                }
                resultBuilder.append(parsed[i]);
                resultBuilder.append(CommonConstants.NEW_LINE);
            }
        }
        result = resultBuilder.toString();
        return result;
    }

    /**
     * Each grep argument is added as is with no separator, so the caller must supply its own
     * leading " | grep ..." text.
     */
    public String Smartctl(String cmd, String... grep) {
        String dev = DEV_SD + __DeviceLetters;
        StringBuilder script = new StringBuilder(cmd + " " + dev + " | grep -v smartctl | grep -v Copyright | grep -v === | grep -v 'Try an additional '");
        for (String g : grep)
            script.append(g);
        return ShellHelper.RunShellCommandStdOut(script.toString());
    }

    public Result ReadSmart() {
        String out = Smartctl("smartctl -a");
        return CheckSmartEnabled(out);
    }

    public Result SwitchSmart(boolean status) {
        String dev = DEV_SD + __DeviceLetters;
        String setState = (status ? "on " : "off ") + dev;
        String script = "smartctl --smart=" + setState;

        String res = ShellHelper.RunShellCommandStdOut(script);
        // "abled" is found in both enabled and disabled wording, so any output that states either
        // state counts as success.
        if (res.contains("abled"))
            return new Result(true);

        return new Result(false);
    }

    /**
     * Synchronized so that two Inquiry runs cannot interleave their writes to __InquiryData and
     * __SerialNumber.
     */
    public synchronized Result ScsiInquiry() {
        byte control = 0;
        byte pageCode = (byte) 0x80;
        byte allocationLength = 36;
        byte extendedAllocationLength = 96;

        byte[] cdb = new byte[6];
        cdb[0] = 0x12;
        cdb[1] = 0;
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = allocationLength;
        cdb[5] = control;

        // Fetches the standard 36 bytes first; the model and firmware offsets need all of them.
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

        if (result.OK()) {
            byte[] inquiryData = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), inquiryData);
            SetInquiryData(inquiryData);

            // Byte 4 is the number of bytes after the first five, so a value above 31 means the
            // device holds more than the 36 bytes read.
            int additionalLength = inquiryData[4] & 0xFF;
            if (additionalLength > 31) {
                // The second request sets bit 0 of byte 1 and page 0x80 in byte 2, and it may
                // return up to 96 bytes.
                cdb[1] = 0x01;
                cdb[2] = pageCode;

                Result secondResult = ExecuteCommand(cdb, DataDirection.ddIn, extendedAllocationLength, 20000);
                if (secondResult.OK()) {
                    byte[] serialData = new byte[extendedAllocationLength];
                    Helper.GetBytesFromByteBuffer(result.DataBuffer(), serialData);

                    // The cached data becomes the 36 standard bytes followed by the 96 page bytes,
                    // 132 in all, so Model's offsets stay valid.
                    byte[] allInquiryData = new byte[inquiryData.length + serialData.length];
                    System.arraycopy(inquiryData, 0, allInquiryData, 0, inquiryData.length);
                    System.arraycopy(serialData, 0, allInquiryData, inquiryData.length, serialData.length);

                    SetInquiryData(allInquiryData);

                    // Byte 3 gives the serial length, and the text starts at byte 4. It is cut at
                    // the first zero byte and trimmed, so "AB12" followed by zeros becomes "AB12".
                    byte serialLength = serialData[3];
                    byte[] serialNumber = new byte[serialLength];
                    System.arraycopy(serialData, 4, serialNumber, 0, serialLength);

                    int firstZero = -1;

                    for (int i = 0; i < serialLength; i++) {
                        if (serialNumber[i] == 0) {
                            firstZero = i;
                            break;
                        }
                    }
                    if (firstZero != -1)
                        serialNumber = Arrays.copyOf(serialNumber, firstZero);
                    __SerialNumber = new String(serialNumber).trim();
                    // On this path the returned Result still carries the first Inquiry reply.
                    return result;
                }
            }
        }
        return result;
    }

    public Result GList() {
        String dev = DEV_SD + __DeviceLetters;
        String script = "sg_reassign -g " + dev;

        String res = ShellHelper.RunShellCommandStdOut(script);
        String mark = ">> Elements in grown defect list: ";

        if (res.contains(mark)) {
            Result result = new Result(true);
            // The text after the marker must be only a number once trimmed; otherwise parseLong
            // throws NumberFormatException to the caller.
            long gcount = Long.parseLong(res.substring(res.indexOf(mark) + mark.length()).trim());
            return result.SetNumberResult(gcount);
        } else {
            return new Result(false);
        }
    }

    @Override
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) {
        throw new UnsupportedOperationException("Use SCSIVerifySectors instead");
    }

    /**
     * One retry after a one-second pause covers a device that is not yet ready; the second outcome
     * is returned either way.
     */
    protected Result SafeReadCapacity() {
        Result result = ReadCapacity();
        if (!result.OK()) {
            Helper.ThreadSleep(1000);
            result = ReadCapacity();
        }
        return result;
    }

    /**
     * Tries the 16-byte capacity command first and falls back to the 10-byte form if it fails.
     * Either way the Number result is the sector count, which is the highest LBA plus one, and the
     * subresult is the block size.
     */
    public Result ReadCapacity() {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();

        byte[] cdb = new byte[16];
        cdb[0] = (byte) 0x9E;
        cdb[1] = 0x10;
        int allocationLength = 32;
        // Allocation length 32 is written big-endian into bytes 10 to 13, so byte 13 becomes 0x20
        // and the others 0.
        cdb[10] = (byte) ((allocationLength >> 24) & 0xFF);
        cdb[11] = (byte) ((allocationLength >> 16) & 0xFF);
        cdb[12] = (byte) ((allocationLength >> 8) & 0xFF);
        cdb[13] = (byte) (allocationLength & 0xFF);
        byte pmi = 0;
        cdb[14] = pmi;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength);

        if (result.OK()) {
            byte[] maxLbaBytes = new byte[8];
            buffer.Buffer().position(0);
            buffer.Buffer().get(maxLbaBytes, 0, maxLbaBytes.length);
            // Bytes 0 to 7 hold the highest LBA big-endian. For example, a highest LBA of
            // 1953525167 gives a count of 1953525168 sectors.
            long maxLba = Helper.ConvertToLongMsb(maxLbaBytes);
            result.SetNumberResult(maxLba + 1);

            // The block size follows at bytes 8 to 11 in the 16-byte reply.
            int blockSize = ExtractBlockSize(buffer, 8);
            result.SetIntegerSubresult(blockSize);
        } else {
            int allocationLength10 = 8;
            byte[] command10 = new byte[10];
            command10[0] = 0x25;

            result = ExecuteCommand(command10, DataDirection.ddIn, allocationLength10);
            byte[] maxLbaBytes = new byte[8];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), maxLbaBytes);
            // The 10-byte reply holds only four LBA bytes, assembled most significant first, and
            // the block size sits at offset 4.
            long maxLba = ((long) (maxLbaBytes[0] & 0xFF)) << (3 * 8) | ((long) (maxLbaBytes[1] & 0xFF)) << (2 * 8) | ((long) (maxLbaBytes[2] & 0x00FF)) << 8 | (maxLbaBytes[3] & 0x00FF);
            result.SetNumberResult(maxLba + 1);

            int blockSize = ExtractBlockSize(buffer, 4);
            result.SetIntegerSubresult(blockSize);
        }

        return result;
    }

    /**
     * Moves the position of the shared buffer, so other readers of that buffer must set their own
     * position first.
     */
    private int ExtractBlockSize(CopyBuffer buffer, int position) {
        byte[] blockSizeBytes = new byte[4];
        buffer.Buffer().position(position);
        buffer.Buffer().get(blockSizeBytes, 0, blockSizeBytes.length);
        return Helper.ConvertToIntBigEndian(blockSizeBytes);
    }

    public boolean SecurityEraseSupported() {
        return false;
    }

    /**
     * Sends a capacity command on every call rather than caching the count.
     */
    @Override
    public long SectorCount() {
        return ReadCapacity().Number();
    }

    public void ClearLastCommandResult() {
        __LastOperationResult = new Result(true);
    }

    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int timeout) {
        return ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, 0, timeout);
    }

    /**
     * Sets the busy flag for the length of the command and clears it in finally, even if
     * ExecuteCmd throws. The analyzed Result is also kept as the last operation result.
     */
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout) {
        AtomicReference<Long> commandTime = new AtomicReference<>(0L);
        __IsBusy = true;

        try {
            SCSIResultBase cmdResult = ExecuteCmd(cdb, dataDirection, buffer, dataBufferSize, offset, timeout, commandTime);

            Result result = cmdResult.Analyze(commandTime.get());

            __LastOperationResult = result;
            return result;
        } finally {
            __IsBusy = false;
        }
    }

    /**
     * Native fills the sense reply, and SCSIResultSenseBuffer keeps the command block, direction
     * and buffer so that Analyze can read them later.
     */
    protected SCSIResultBase RunNativeExecuteCmd(int deviceId, byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout) {
        int dataTransferFlag = DataDirectionToFlag(dataDirection);

        byte[] commandResult = Native.ExecuteCommandSB(deviceId, cdb, cdb.length, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);

        return new SCSIResultSenseBuffer(commandResult, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

    /**
     * Synchronized so that commands on one disk never overlap on the handle or the shared
     * stopwatch.
     */
    protected synchronized SCSIResultBase ExecuteCmd(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout, AtomicReference<Long> commandTime) {
        // The size must be between zero and the buffer capacity; a size of zero fits commands that
        // move no data.
        if (dataBufferSize < 0 || dataBufferSize > buffer.capacity())
            throw new IllegalArgumentException("dataBufferSize");
        int deviceId;
        deviceId = OpenDevice();


        // When no handle can be opened, no native call is made and the failure result is returned
        // with a time of 0.
        if (deviceId < 0)
            return CreateNativeBufferErrorResult(cdb, dataDirection, buffer, dataBufferSize, timeout);


        __StopWatch.reset();
        __StopWatch.start();
        SCSIResultBase cmdResult = RunNativeExecuteCmd(deviceId, cdb, dataDirection, buffer, dataBufferSize, offset, timeout);
        __StopWatch.stop();

        // The native call time in nanoseconds is handed back through the AtomicReference, because
        // the return value is already the command result.
        commandTime.set(__StopWatch.elapsed(TimeUnit.NANOSECONDS));

        return cmdResult;

    }

    /**
     * Uses the channel's shared copy buffer, so callers read reply data from that buffer after the
     * call.
     */
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int dataBufferSize, int timeout) {
        return ExecuteCommand(cdb, dataDirection, SCSIChannel().CopyBuffer().Buffer(), dataBufferSize, timeout);
    }

    public Result ExecuteCommand(byte[] cdb, int timeout) {
        if (cdb == null)
            throw new IllegalArgumentException("cdb");

        return ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
    }

    public Result ExecuteCommand(byte[] cdb) {
        if (cdb == null)
            throw new IllegalArgumentException("cdb");

        // The default timeout of 20000 ms is used here and in the three-argument overload.
        return ExecuteCommand(cdb, DataDirection.ddNone, 0, 20000);
    }

    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int dataBufferSize) {
        return ExecuteCommand(cdb, dataDirection, dataBufferSize, 20000);
    }

    /**
     * A change of letters closes the old handle, so the next command opens the new node; the same
     * letters keep the handle open.
     */
    public void UpdateScsiData(int linuxDeviceId, String diskLetters) {
        __OSDeviceId = linuxDeviceId;
        if(!__DeviceLetters.equals(diskLetters))
            CloseDevice();

        __DeviceLetters = diskLetters;
    }

    /**
     * Packs up to 64 ranges of 8 bytes into a 512-byte buffer and sends one command per batch
     * until the block is covered. For example, LBAs 0 to 99999 give ranges (0, 65535) and (65535,
     * 34465) and one command. The time of each command is added into the result.
     */
    public Result Trim(Block block) {
        if (block == null)
            throw new IllegalArgumentException("block");

        final int MAX_TRIM_RANGE = 65535;
        final int BUFFER_SIZE = 512;
        final int RANGE_COUNT = 64;

        Result result = Result.OK;

        long lba = block.LBA();
        CopyBuffer buffer = new CopyBuffer(BUFFER_SIZE);
        long totalTime = 0;

        while (lba <= block.LastLBA()) {
            buffer.Buffer().position(0);
            // Zeroes all 64 entries first, so the ranges left over in the last batch are sent as
            // empty entries.
            for (int i = 0; i < RANGE_COUNT; i++) {
                buffer.Buffer().putLong(0);
            }

            buffer.Buffer().position(0);
            for (int range = 0; range < RANGE_COUNT; range++) {
                long difference = block.LastLBA() - lba + 1;
                long lbCount = difference <= MAX_TRIM_RANGE ? difference : MAX_TRIM_RANGE;
                // Each entry holds the LBA in 6 bytes least significant first, then a 2-byte
                // count. This is why one range never covers more than 65535 sectors.
                buffer.Buffer().put((byte) (lba & 0xFF));
                buffer.Buffer().put((byte) ((lba >> 8) & 0xFF));
                buffer.Buffer().put((byte) ((lba >> 16) & 0xFF));
                buffer.Buffer().put((byte) ((lba >> 24) & 0xFF));

                buffer.Buffer().put((byte) ((lba >> (8 * 4)) & 0xFF));
                buffer.Buffer().put((byte) ((lba >> (8 * 5)) & 0xFF));

                buffer.Buffer().put((byte) (lbCount & 0xFF));
                buffer.Buffer().put((byte) ((lbCount >> 8) & 0xFF));

                lba += lbCount;

                if (lba > block.LastLBA())
                    break;
            }

            byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0x06, DataDirection.ddOut, true, 0, 1);
            // Abort and write-protect checks run before each batch; when one fires, earlier
            // batches have already been sent.
            if (this.IsAborted())
                return new Result(DiskResult.Aborted);
            if (GPIOMediator.Instance().IsWriteProtectedSource() && !this.Channel().IsTarget())
                return new Result(DiskResult.Error);
            cdb[4] = 1; //the data buffer is sent as a series of 64 bit range entries

            Result res = ExecuteCommand(cdb, DataDirection.ddOut, buffer.Buffer(), BUFFER_SIZE, 20000);
            totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);
            // The first failed batch ends the loop, and its Result, carrying the total time so
            // far, is returned.
            if (res.IsNotOK()) {
                result = res;
                break;
            }
        }
        result.SetElapsedTimeInNs(totalTime);

        return result;
    }

    /**
     * Calls Native.ScsiVerify directly rather than through ExecuteCmd, so it is neither
     * synchronized nor stored as the last result, but it does set the busy flag.
     */
    protected ATAResultWithData ScsiReadVerify(long LBA, short sectorCount, boolean isLBA48, int timeout) {
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, LBA, sectorCount, true);
        if (!badEmulatorResult.IsOK())
            return badEmulatorResult;

        int deviceId = OpenDevice();
        ATAResult ataRes = ATAResult.ataOk;
        long elapsedNanos;
        __IsBusy = true;
        try {
            __StopWatch.reset();
            __StopWatch.start();
            //Verify sector
            int jniResult = Native.ScsiVerify(deviceId, isLBA48, LBA, sectorCount, timeout);
            __StopWatch.stop();
            elapsedNanos = __StopWatch.elapsed(TimeUnit.NANOSECONDS);

            if (jniResult != 0) {
                // A nonzero result after more than the timeout counts as a ready timeout,
                // otherwise as an error. For example, with 5000 ms allowed, a failure after 5200
                // ms gives ataRDYTimeout.
                ataRes = elapsedNanos > TimeUnit.MILLISECONDS.toNanos(timeout) ? ATAResult.ataRDYTimeout : ATAResult.ataERR;
            }
        } finally {
            __IsBusy = false;
        }

        return new ATAResultWithData(ataRes, elapsedNanos);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
        return ScsiReadVerify(lba, sectorCount, false, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
        return ScsiReadVerify(lba, sectorCount, true, timeout);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String GetInformationId() {
        return "SCSI " + __OSDeviceId;
    }

    /**
     * Only bit 0 of byte 4 is set, 1 to start and 0 to stop. It is sent with no data and the
     * default 20000 ms timeout.
     */
    public Result StartStopUnit(boolean startDevice, boolean unregisterDevice) {
        byte immed = 0;
        byte start = (byte) (startDevice ? 0x01 : 0x00);
        byte control = 0;

        byte[] cdb = new byte[6];
        cdb[0] = 0x1B;
        cdb[1] = 0;
        cdb[4] = start;
        cdb[5] = 0;

        return this.ExecuteCommand(cdb);
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        try {
            __IsBusy = true;
            if (deviceId == -1)
                deviceId = OpenDevice(true, false);
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, true);

            // When DarthVader reports no fault, the sectors are read natively. Otherwise 81 is
            // returned, or 65617 if that status is a timeout.
            if (badEmulatorResult.OK())
                return Native.ScsiRead(buffer, deviceId, LBA48Supported, LBA, LBCount, SectorSize(), timeout);
            else if (!badEmulatorResult.Timeout())
                return 81;

            return 65617;
        } finally {
            __IsBusy = false;
        }
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        try {
            __IsBusy = true;
            // A caller passing -1 gets a write-only handle here if no handle is open yet; an open
            // handle is reused, reopened for writing when it was opened for reading only.
            if (deviceId == -1)
                deviceId = OpenDevice(false, true);
            Result badEmulatorResult = DarthVader.GetDestructionStatus(Channel(), LBA, LBCount, false);

            if (badEmulatorResult.OK())
                return Native.ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, SectorSize(), 20000);
            else if (!badEmulatorResult.Timeout())
                return 81;

            return 65617;
        } finally {
            __IsBusy = false;
        }
    }

    public byte[] InquiryData() {
        return __InquiryData;
    }

    /**
     * Anything other than ddIn or ddOut, including null, maps to SCSI_DATA_NONE.
     */
    protected static int DataDirectionToFlag(DataDirection dataDirection) {
        int dataTransferFlag;
        if (dataDirection == DataDirection.ddIn)
            dataTransferFlag = SCSIDisk.SCSI_DATA_FROM_DEVICE;
        else if (dataDirection == DataDirection.ddOut)
            dataTransferFlag = SCSIDisk.SCSI_DATA_TO_DEVICE;
        else
            dataTransferFlag = SCSIDisk.SCSI_DATA_NONE;
        return dataTransferFlag;
    }
}
