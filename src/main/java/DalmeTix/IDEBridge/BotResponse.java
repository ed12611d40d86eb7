package DalmeTix.IDEBridge;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Command status wrapper (CSW) of the bulk-only transport: 13 little-endian bytes holding the
 * signature (0x53425355), the tag of the command it answers, the data residue and the status
 * (0 passed, 1 failed, 2 phase error).
 */
public final class BotResponse
{
    private final int __Signature;
    private final int __Tag;
    private final int __DataResidue;
    private final byte __CSWStatus;

    private BotResponse(int signature, int tag, int dataResidue, byte cswStatus)
    {
        __Signature = signature;
        __Tag = tag;
        __DataResidue = dataResidue;
        __CSWStatus = cswStatus;
    }

    /**
     * Reads the CSW at offset of the array with the formatter, whose cursor is rewound after.
     */
    public static BotResponse Deserialize(byte[] array, int offset, BinaryDataFormatter formatter)
    {
        synchronized (formatter)
        {
            formatter.Reinitialize();
            formatter.IncreaseDeserializationCursor(offset);
            int signature = formatter.TakeIntegerBytes(array);
            int tag = formatter.TakeIntegerBytes(array);
            int dataResidue = formatter.TakeIntegerBytes(array);
            byte status = formatter.TakeByte(array);
            formatter.Reinitialize();
            return new BotResponse(signature, tag, dataResidue, status);
        }
    }

    /**
     * Reads the CSW at offset of the buffer; the buffer's position and byte order are left as
     * they are.
     */
    public static BotResponse Deserialize(ByteBuffer buffer, int offset)
    {
        ByteBuffer view = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        return new BotResponse(view.getInt(offset), view.getInt(offset + 4), view.getInt(offset + 8), view.get(offset + 12));
    }

    public int Signature()
    {
        return __Signature;
    }

    public int Tag()
    {
        return __Tag;
    }

    public byte CSWStatus()
    {
        return __CSWStatus;
    }

    @Override
    public String toString()
    {
        return String.format("CSW tag %d, residue %d, status %d", __Tag, __DataResidue, __CSWStatus);
    }
}
