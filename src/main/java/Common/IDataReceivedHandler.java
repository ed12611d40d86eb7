package Common;

/**
 * Told each time data arrives from the serial port.
 */
public interface IDataReceivedHandler
{
    void DataReceived();
}
