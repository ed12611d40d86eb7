/*
 * Event carrying one received command: its source Request, the command name and payload taken from
 * that request, and the serializer used to handle it.
 */
package Communication;

import Common.ByteArrayList;

import Communication.Tcp.Request;

import java.util.EventObject;

public final class QuickCommandReceivedEventObject extends EventObject {

  private final static long serialVersionUID = 5516075349620613482L;

  private final byte[] __ByteData;
  private final ByteArrayList __ByteList;
  private final String __Command;
  private final IQuickCommandSerializer __Serializer;

  private final Request __RequestResponseLink;

  /**
   * Rejects a null request or serializer. The name and data are read once here, so later changes
   * on the request are not reflected.
   */
  public QuickCommandReceivedEventObject(final Object source, final Request   request, final IQuickCommandSerializer serializer) {
    super(source);
    if (request == null) {
      throw new IllegalArgumentException("request");
    }
    if (serializer == null) {
      throw new IllegalArgumentException("serializer");
    }

    __RequestResponseLink = request;
    __Command = __RequestResponseLink.CommandName();
    __ByteData = __RequestResponseLink.CommandData();
    // ByteList() always returns null for events built by this constructor.
    __ByteList = null;
    __Serializer = serializer;

  }

  public final byte[] ByteData() {
    return __ByteData;
  }

  public final ByteArrayList ByteList() {
    return __ByteList;
  }

  public final IQuickCommandSerializer Serializer() {
    return __Serializer;
  }

  public final String Command() {
    return __Command;
  }

  public final Request Request() {
    return __RequestResponseLink;
  }

}
