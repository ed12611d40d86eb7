package Communication;

/**
 * Receiver of what a packet gateway reads: each payload without its header, and the moment all
 * of the client's sockets are connected.
 */
public interface IDataListener {

    void DataRecieved(DataReceivedEventObject e);

    void ConnectionEstablished();
}
