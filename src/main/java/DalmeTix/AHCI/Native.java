/*
 * Declares the JNI entry points for the native "AHCI" library. Per-controller calls take a
 * controller index and usually a port index, so the native side keeps the mapped register state
 * between calls. A separate group with no index arguments drives one secondary controller.
 * PortState.Update relies on UpdatePortState to fill its register snapshot.
 */
package DalmeTix.AHCI;

import Common.Helper;

import java.nio.ByteBuffer;

public class Native
{
    /**
     * The static block runs once, when the class is first initialized, so the library load happens
     * before any native method here can be reached.
     */
    static
    {
        Helper.LoadNativeLibrary("AHCI");
    }

    static native int MapController(byte controllerIndex, long memoryAddress);

    static native int UnmapController(byte controllerIndex, long memoryAddress);

    static native int StartCommandEngine(byte controllerIndex, int portIndex);

    static native int StopCommandEngine(byte controllerIndex, int portIndex);

    /**
     * PortState.Update hands in its rewound 0x80-byte little-endian direct buffer, then reads
     * register fields back from it at fixed offsets.
     */
    static native void UpdatePortState(byte controllerIndex, int portIndex, ByteBuffer resultBuffer);

    static native void HardReset(byte controllerIndex, int portIndex);

    static native void ReceiveFisWithData(byte controllerIndex, int portIndex, ByteBuffer resultBuffer);

    static native void ReceiveFis(byte controllerIndex, int portIndex);

    static native int ReceivedData(byte controllerIndex, int portIndex, ByteBuffer resultBuffer, long destAddress, int destLength);

    static native int LastTransferredByteCount(byte controllerIndex, int portIndex);

    static native void HostReset();

    static native void AbortCurrentOperation(byte controllerIndex, int portIndex);
    
    static native void CancelAbortCurrentOperation(byte controllerIndex, int portIndex);

    static native int ExecuteFis(byte controllerIndex, int portIndex, int commandIndex, byte[] outputFis, byte action, int columnNumber, int length);

    static native void SwitchPortInterrupts(byte controllerIndex, int portIndex, boolean switcher);

    static native ByteBuffer[] CreatePortBuffers(byte controllerIndex);

    public static native int MapSecondaryController(long address);

    public static native short GetSecondaryControllerPortStatus();

    public static native int GetSecondaryControllerSataStatus();

    public static native void HardResetSecondaryControllerPort();

    public static native int StartSecondaryCommandEngine();

    public static native int StopSecondaryCommandEngine();

    public static native void CopyMemory(ByteBuffer source, ByteBuffer dest, int size);
}
