/*
 * Holds the default socket port numbers and socket counts for the communication layer, plus the
 * one-byte type tags for data fields. Every member is a compile-time constant, so using classes
 * embed the values and must be recompiled after a change.
 */
package Communication;

public final class CommunicationConstants {
    public static final int DEFAULT_GPIO_PORT = 4333;
    public static final int DEFAULT_RECEIVE_SOCKET_PORT = 4440;
    /**
     * The socket counts are plain ints kept beside the ports they share a name with. They are
     * counts, not port numbers.
     */
    public static final int DEFAULT_RECEIVE_SOCKET_COUNT = 8;
    public static final int DEFAULT_LARGE_PORT = 4555;
    public static final int LARGE_SOCKET_COUNT = 3;

    public static final int DEFAULT_RESERVE_PORT = 4666;

    public static final int DEFAULT_NOTIFY_PORT = 4777;

    /// <summary>
    /// Port for information requests.
    /// </summary>
    public static final int DEFAULT_INFORMATION_PORT = 4888;

    public static final int DEFAULT_PING_PORT = 4999;

    /**
     * The iSCSI port and count mirror DEFAULT_LARGE_PORT and LARGE_SOCKET_COUNT, using 5555
     * instead of 4555 so the two sets do not collide.
     */
    public static final int ISCSI_LARGE_DATA_PORT = 5555;
    public static final int ISCSI_LARGE_SOCKET_COUNT = 3;

    public static final int DEFAULT_SERVER_CLIENT_PORT = 4650; // Client to server port

    /**
     * The type tags run from 0x00 to 0x15 and each fits in one byte. 0x0C is not assigned, so
     * BOOLEAN is 0x0D rather than directly following UINT64 at 0x0B.
     */
    public static final byte DATAFIELD_TYPE_OBJECT = 0x00;
    public static final byte DATAFIELD_TYPE_ARRAY = 0x01;
    public static final byte DATAFIELD_TYPE_STRING = 0x02;
    public static final byte DATAFIELD_TYPE_CHAR = 0x03;
    public static final byte DATAFIELD_TYPE_INT32 = 0x04;
    public static final byte DATAFIELD_TYPE_BYTE = 0x05;
    public static final byte DATAFIELD_TYPE_SBYTE = 0x06;
    public static final byte DATAFIELD_TYPE_INT16 = 0x07;
    public static final byte DATAFIELD_TYPE_UINT16 = 0x08;
    public static final byte DATAFIELD_TYPE_UINT32 = 0x09;
    public static final byte DATAFIELD_TYPE_INT64 = 0x0A;
    public static final byte DATAFIELD_TYPE_UINT64 = 0x0B;
    public static final byte DATAFIELD_TYPE_BOOLEAN = 0x0D;
    public static final byte DATAFIELD_TYPE_DATETIME = 0x0E;
    public static final byte DATAFIELD_TYPE_DECIMAL = 0x0F;
    public static final byte DATAFIELD_TYPE_DOUBLE = 0x10;
    public static final byte DATAFIELD_TYPE_GUID = 0x11;
    public static final byte DATAFIELD_TYPE_SINGLE = 0x12;
    public static final byte DATAFIELD_TYPE_TIMESPAN = 0x13;
    public static final byte DATAFIELD_TYPE_ENUM = 0x14;
    public static final byte DATAFIELD_TYPE_ENUM_FLAGS = 0x15;
}
