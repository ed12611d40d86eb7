/*
 * Holds a 0x80-byte snapshot of one AHCI port's registers and decodes it. Native.UpdatePortState
 * fills the snapshot using the channel's controller and port indices. Accessors read little-endian
 * 32-bit fields at fixed offsets. Predicates test bits of the interrupt status, command issue and
 * command registers, and of the task-file status byte. Call Update before reading, because a new
 * instance starts out all zero.
 */
package DalmeTix.AHCI;

import Common.Helper;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PortState
{
    /**
     * Not final because the private constructor replaces the buffer that this(channel) allocates;
     * it is direct, the kind JNI code can reach by address.
     */
    private ByteBuffer __Buffer;
    private final AHCIChannel __Channel;
    /**
     * 128 bytes; the highest field read, FisBasedSwitchControl at 64..67, lies well inside.
     */
    private static final int STATE_SIZE = 0x80;

    //R_IntrStatus
    //Task File Error Status (PxTFD.STS.ERR = 1)
    public final static int IS_TASK_FILE_ERROR = 0x40000000;
    //Host Bus Fatal Error Status (PxSERR.ERR.H = 1)
    public final static int IS_HOST_BUST_FATAL_ERROR = 0x20000000;
    //Host Bus Data Error Status (PxSERR.ERR.T = 1)
    public final static int IS_HOST_BUST_DATA_ERROR = 0x10000000;
    //Interface Fatal Error Status (PxSERR.ERR.F = 1)
    public final static int IS_INTERFACE_FATAL_ERROR = 0x08000000;
    //Overflow Status (PxSERR.DIAG.O = 1)
    public final static int IS_OVERFLOW_ERROR = 0x01000000;
    //PhyRdy Change Status (PxSERR.DIAG.N = 1)
    public final static int IS_PORT_CONNECT_CHANGE = 0x00000040;
    
    //DataTransferred - a data transfer (PIO, etc.) operation completes
    public final static int IS_DATA_TRANSFERRED = 0x00000020;
    /**
     * These three low bits are tested together by HasReceivedFis.
     */
    public final static int IS_DMA_SETUP_FIS_RECEIVED = 0x00000004;
    public final static int IS_PIO_SETUP_FIS_RECEIVED = 0x00000002;
    public final static int IS_REGISTER_FIS_RECEIVED = 0x00000001;

    public PortState(AHCIChannel channel)
    {
        Preconditions.checkNotNull(channel);
        __Channel = channel;
        __Buffer = ByteBuffer.allocateDirect(STATE_SIZE);
        // With little-endian order, bytes 01 00 00 00 at offset 16 read back from getInt(16) as 1.
        __Buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    private PortState(AHCIChannel channel, ByteBuffer buffer)
    {
        this(channel);
        // The buffer allocated by this(channel) is dropped and replaced by what Helper.Clone
        // returns.
        __Buffer = Helper.Clone(buffer);
    }

    /**
     * All mask bits must be set; callers pass byte status values, sign-extended, so for (byte)0xD0
     * the int is 0xFFFFFFD0 and Bit(...,128) is still true.
     */
    private boolean Bit(int value, int bit)
    {
        return (value & bit) == bit;
    }

    /**
     * Error through Busy test the ATA status bits 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 and
     * 0x80 in turn.
     */
    private boolean Error(int value)
    {
        return Bit(value, 1);
    }

    private boolean Index(int value)
    {
        return Bit(value, 2);
    }

    private boolean Corr(int value)
    {
        return Bit(value, 4);
    }

    private boolean Dreq(int value)
    {
        return Bit(value, 8);
    }

    private boolean Drsc(int value)
    {
        return Bit(value, 16);
    }

    private boolean Wrflt(int value)
    {
        return Bit(value, 32);
    }

    private boolean Ready(int value)
    {
        return Bit(value, 64);
    }

    private boolean Busy(int value)
    {
        return Bit(value, 128);
    }

    public final void Update()
    {
        // The getters below use absolute offsets, so position matters only for the native fill.
        __Buffer.rewind();
        Native.UpdatePortState(__Channel.ControllerIndex(), __Channel.Index(), __Buffer);
    }

    //0x00 - 0x03
    public int CommandListBaseAddress()
    {
        return __Buffer.getInt(0);
    }

    //0x04 - 0x07
    public int CommandListBaseAddressUpper()
    {
        return __Buffer.getInt(4);
    }

    //0x08 - 0x0B
    public int FisBaseAddress()
    {
        return __Buffer.getInt(8);
    }

    //0x0C - 0x0F
    public int FisBaseAddressUpper()
    {
        return __Buffer.getInt(12);
    }

    //0x010 - 0x13
    public int InterruptStatus()
    {
        return __Buffer.getInt(16);
    }

    //0x014 - 0x17
    public int InterruptEnable()
    {
        return __Buffer.getInt(20);
    }

    //0x018 - 0x01B
    public int CommandAndStatus()
    {
        return __Buffer.getInt(24);
    }

    //0x01C - 0x01F
    public int Reserved0()
    {
        return __Buffer.getInt(28);
    }

    //0x020 - 0x23
    public int TaskFileData()
    {
        return __Buffer.getInt(32);
    }

    //0x024 - 0x27
    public int Signature()
    {
        return __Buffer.getInt(36);
    }

    //0x028 - 0x2B
    public int SataStatus()
    {
        return __Buffer.getInt(40);
    }

    //0x028
    public int SataStatusLowByte()
    {
        // Sign-extended, so a raw 0x83 comes back as -125.
        return (__Buffer.get(40));
    }

    //0x02C - 0x2F
    public int SataControl()
    {
        return __Buffer.getInt(44);
    }

    //0x030 - 0x33
    public int SataError()
    {
        return __Buffer.getInt(48);
    }

    //0x034 - 0x37
    public int SataActive()
    {
        return __Buffer.getInt(52);
    }

    //0x038 - 0x3B
    public int CommandIssue()
    {
        return __Buffer.getInt(56);
    }

    //0x03C - 0x3F
    public int SataNotification()
    {
        return __Buffer.getInt(60);
    }

    //0x040 - 0x43
    public int FisBasedSwitchControl()
    {
        return __Buffer.getInt(64);
    }

    public byte StatusByte()
    {
        // Offset 32 is the low byte of TaskFileData and offset 33 the next byte; for TaskFileData
        // 0x0150 this gives status 0x50 and error 0x01.
        return __Buffer.get(32);
    }

    public byte ErrorByte()
    {
        return __Buffer.get(33);
    }

    public boolean CheckInterruptStatus(int bit)
    {
        return Bit(InterruptStatus(), bit);
    }

    public boolean IsCommandCompleted()
    {
        // Only bit 0 of CommandIssue, slot 0, is checked; other slots still pending do not count.
        int ci = CommandIssue();
        return (ci & 0x00000001) == 0;
    }

    boolean HasReceivedFis()
    {
        return (Bit(InterruptStatus(), IS_DMA_SETUP_FIS_RECEIVED)
                || Bit(InterruptStatus(), IS_PIO_SETUP_FIS_RECEIVED)
                || Bit(InterruptStatus(), IS_REGISTER_FIS_RECEIVED));
    }

    PortState Clone()
    {
        // Rewinding first means the buffer handed on starts at position 0.
        __Buffer.rewind();
        PortState result = new PortState(__Channel, __Buffer);
        return result;
    }

    @Override
    public String toString()
    {
        // The bytes print as signed decimals, so a status of 0x80 shows as -128.
        String result = String.format(
                "Status: %d, Error: %d, CI: %d, CMD: %d, IS: %d, IE: %d, SErr: %d, SSts: %d, SAct: %d, SCtl: %d",
                StatusByte(), ErrorByte(), CommandIssue(), CommandAndStatus(), InterruptStatus(),
                InterruptEnable(), SataError(), SataStatus(), SataActive(), SataControl());

        return result;
    }

    boolean CommandEngineStarted()
    {
        // True when bit 0 of the command register is set.
        return (CommandAndStatus() & 0x00000001) == 0x00000001;
    }

    boolean IsReadyStatus()
    {
        byte s = StatusByte();
        // For 0x50 (Ready and Drsc) this returns true; 0x58 fails because Dreq is set.
        return !Dreq(s) && !Busy(s) && Ready(s) && Drsc(s) && IsValidStatus();
    }

    boolean IsSimpleReadyStatus()
    {
        byte s = StatusByte();
        // Ignores Dreq and IsValidStatus, so 0x58 passes here.
        return !Busy(s) && Ready(s) && Drsc(s);
    }

    boolean IsValidStatus()
    {
        byte s = StatusByte();

        // Status bit combinations that are treated as invalid
        if ( Corr(s) && Wrflt(s) && Busy(s) && Ready(s) && Drsc(s) ||
             !Error(s) && !Index(s) && !Corr(s) && !Dreq(s) && !Drsc(s) && !Wrflt(s) && !Ready(s) && !Busy(s)  ||
             !Corr(s) &&!Busy(s)  && !Ready(s) && !Drsc(s) ||
             Ready(s) && Wrflt(s) && Drsc(s) && Dreq(s) && Corr(s) && Index(s) ||
             Ready(s) && !Drsc(s) && !Busy(s) ||
             !Ready(s) && Drsc(s)  && !Busy(s) ||
             Wrflt(s) && Ready(s) && !Busy(s) && !Corr(s) && !Dreq(s) && !Drsc(s) && !Error(s) && !Index(s)
          )
        {
            return false;
        }

        return true;
    }

    boolean IsErrorStatus()
    {
        return (StatusByte() & 0x00000001) == 0x00000001;
    }

    boolean IsDREQStatus()
    {
        return (StatusByte() & 0x00000008) == 0x00000008;
    }

    boolean IsBusyStatus()
    {
        return Busy(StatusByte());
    }

    boolean IsDataOverflow()
    {
        return CheckInterruptStatus(IS_OVERFLOW_ERROR);
    }

    boolean IsZeroStatus()
    {
        // True only when both low bytes of TaskFileData are zero.
        return StatusByte() == 0 && ErrorByte() == 0;
    }

}
