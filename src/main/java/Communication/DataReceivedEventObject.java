/*
 * Bundles one received payload with the socket it came from and a flag telling whether it arrived
 * as an information request, all held in final fields set by the constructor.
 */
package Communication;

import Communication.Tcp.SocketInfoWithListener;

public class DataReceivedEventObject {

    private final SocketInfoWithListener __SocketInfo;
    private final byte[] __ByteData;
    private final boolean __IsInformationRequest;

    public DataReceivedEventObject(SocketInfoWithListener socketInfo, byte[] byteData, boolean isInformationRequest) {
        __SocketInfo = socketInfo;
        __ByteData = byteData;
        __IsInformationRequest = isInformationRequest;
    }

    public SocketInfoWithListener SocketInfo() {
        return __SocketInfo;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible to every holder of
     * this object.
     */
    public byte[] GetByteData() {
        return __ByteData;
    }

    public boolean IsInformationRequest() {
        return __IsInformationRequest;
    }

    /**
     * Delegates to the stored socket info, so it throws NullPointerException when the object was
     * built with a null socketInfo.
     */
    public int Port() {
        return __SocketInfo.Port();
    }
}
