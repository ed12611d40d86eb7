package DalmeTix.USB;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

/**
 * Wraps a 28-bit ATA task file in the SCSI command block a USB bridge passes through to the disk.
 * The data length is the sector count register times 512 bytes.
 */
public final class USBBridgeHelper
{
    private static final int SECTOR_SIZE = 512;

    private USBBridgeHelper()
    {
    }

    /**
     * The command block for the bridge, or null for a bridge type with no known pass-through
     * (Unknown, IoData), which the callers report as a failed command.
     */
    public static byte[] CreateCommand(BridgeType bridge, ATARegisters regs, DataDirection direction)
    {
        if (bridge == null)
            throw new IllegalArgumentException("bridge");
        if (regs == null)
            throw new IllegalArgumentException("regs");
        if (direction == null)
            throw new IllegalArgumentException("direction");

        switch (bridge)
        {
            case Sat:
                return CreateSat12Command(regs, direction);
            case Jmicron:
                return CreateJmicronCommand(regs, direction);
            case Sunplus:
                return CreateSunplusCommand(regs, direction);
            case Cypress:
                return CreateCypressCommand(regs, direction);
            default:
                return null;
        }
    }

    private static int TransferLength(ATARegisters regs, DataDirection direction)
    {
        if (direction == DataDirection.ddNone)
            return 0;

        return (regs.Get(IDERegister.ir2) & 0xFF) * SECTOR_SIZE;
    }

    /**
     * ATA PASS-THROUGH (12), opcode 0xA1: PIO in (protocol 4) or out (5) with the length in
     * sectors taken from the count field, or non-data (3).
     */
    private static byte[] CreateSat12Command(ATARegisters regs, DataDirection direction)
    {
        byte[] cdb = new byte[12];
        cdb[0] = (byte)0xA1;

        if (direction == DataDirection.ddIn)
        {
            cdb[1] = (byte)(4 << 1);
            // T_DIR (to host), BYTE_BLOCK, T_LENGTH = sector count field
            cdb[2] = (byte)0x0E;
        }
        else if (direction == DataDirection.ddOut)
        {
            cdb[1] = (byte)(5 << 1);
            cdb[2] = (byte)0x06;
        }
        else
        {
            cdb[1] = (byte)(3 << 1);
            cdb[2] = 0;
        }

        cdb[3] = regs.Get(IDERegister.ir1);
        cdb[4] = regs.Get(IDERegister.ir2);
        cdb[5] = regs.Get(IDERegister.ir3);
        cdb[6] = regs.Get(IDERegister.ir4);
        cdb[7] = regs.Get(IDERegister.ir5);
        cdb[8] = regs.Get(IDERegister.ir6);
        cdb[9] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * Task file registers 1-7 in bytes 5-11 of a vendor CDB, with the obsolete device bits
     * (0xA0) set, as the JMicron and Sunplus commands both take them.
     */
    private static byte[] PutTaskFile(byte[] cdb, ATARegisters regs)
    {
        cdb[5] = regs.Get(IDERegister.ir1);
        cdb[6] = regs.Get(IDERegister.ir2);
        cdb[7] = regs.Get(IDERegister.ir3);
        cdb[8] = regs.Get(IDERegister.ir4);
        cdb[9] = regs.Get(IDERegister.ir5);
        cdb[10] = (byte)(regs.Get(IDERegister.ir6) | 0xA0);
        cdb[11] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * JMicron vendor command 0xDF: byte 1 is 0x10 for data to the host, bytes 3 and 4 the data
     * length big-endian, then feature, count, LBA low, mid and high, device (with 0xA0 set) and
     * command.
     */
    private static byte[] CreateJmicronCommand(ATARegisters regs, DataDirection direction)
    {
        int length = TransferLength(regs, direction);
        byte[] cdb = new byte[12];
        cdb[0] = (byte)0xDF;
        cdb[1] = (byte)(direction == DataDirection.ddIn ? 0x10 : 0x00);
        cdb[3] = (byte)((length >> 8) & 0xFF);
        cdb[4] = (byte)(length & 0xFF);
        return PutTaskFile(cdb, regs);
    }

    /**
     * Sunplus vendor command 0xF8 with subcommand 0x22 (pass-through): byte 3 is 0x10 for PIO
     * in, 0x11 for PIO out, 0 for no data; byte 4 the length in sectors.
     */
    private static byte[] CreateSunplusCommand(ATARegisters regs, DataDirection direction)
    {
        byte[] cdb = new byte[12];
        cdb[0] = (byte)0xF8;
        cdb[2] = 0x22;

        if (direction == DataDirection.ddIn)
            cdb[3] = 0x10;
        else if (direction == DataDirection.ddOut)
            cdb[3] = 0x11;

        cdb[4] = (byte)(TransferLength(regs, direction) / SECTOR_SIZE);
        return PutTaskFile(cdb, regs);
    }

    /**
     * Cypress ATACB: opcode 0x24, subcommand 0x24; byte 2 bit 7 marks IDENTIFY (DEVICE or
     * PACKET), byte 3 selects the registers written (feature, count, LBA low, mid, high and
     * command), byte 4 the transfer block count of 512 bytes, then the register values.
     */
    private static byte[] CreateCypressCommand(ATARegisters regs, DataDirection direction)
    {
        byte command = regs.Get(IDERegister.ir7);
        byte[] cdb = new byte[16];
        cdb[0] = 0x24;
        cdb[1] = 0x24;

        if (command == (byte)0xEC || command == (byte)0xA1)
            cdb[2] = (byte)0x80;

        cdb[3] = (byte)0xBE;
        cdb[4] = (byte)(direction == DataDirection.ddNone ? 0 : 1);
        cdb[6] = regs.Get(IDERegister.ir1);
        cdb[7] = regs.Get(IDERegister.ir2);
        cdb[8] = regs.Get(IDERegister.ir3);
        cdb[9] = regs.Get(IDERegister.ir4);
        cdb[10] = regs.Get(IDERegister.ir5);
        cdb[11] = regs.Get(IDERegister.ir6);
        cdb[12] = command;
        return cdb;
    }
}
