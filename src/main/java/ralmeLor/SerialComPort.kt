/*
 * Opens and configures a serial device while the object is constructed, then exposes its streams,
 * baud rate and listener hooks. If opening or configuring fails, the error is logged and rethrown;
 * failures in listener calls and close are only logged. Because the constructor is private, only
 * the nested classes can create ports.
 */
package ralmeLor

import Common.AtolaLogger

import java.io.InputStream
import java.io.OutputStream

import purejavacomm.CommPortIdentifier
import purejavacomm.SerialPort
import purejavacomm.SerialPortEventListener

abstract class SerialComPort private constructor(
    filename: String,
    speed: Int = 115200,
    dataBit: Int = SerialPort.DATABITS_8,
    stopBit: Int = SerialPort.STOPBITS_1,
    parity: Int = SerialPort.PARITY_NONE,
    flowControl: Int = SerialPort.FLOWCONTROL_NONE
)
    : AutoCloseable
{
    val lock = Any()

    private val port: SerialPort =
        run {
            var rv: SerialPort? = null
            try {
                val portId = CommPortIdentifier.getPortIdentifier(filename)
                rv = portId.open(filename, 0) as SerialPort
                rv.setSerialPortParams(speed, dataBit, stopBit, parity)
                // Reads wait at most 1000 ms for data before returning.
                rv.enableReceiveTimeout(1000)
                rv.flowControlMode = flowControl
                rv.notifyOnDataAvailable(true)
            }
            catch (ex: Throwable) {
                AtolaLogger.Write(ex)
                // Closes a half-configured port so the device is not left open when construction
                // throws.
                rv?.close()
                throw ex
            }

            return@run rv
        }

    // These fields must stay declared after port, which must be initialized before they read it.
    val inputStream = port.inputStream!!
    val outputStream = port.outputStream!!
    val baudRate = port.baudRate

    fun AddEventListener(listener: SerialPortEventListener) {
        try {
            port.addEventListener(listener)

        } catch (ex: Exception) {
            AtolaLogger.Write(ex)
        }
    }

    fun RemoveEventListener() {
        try {
            port.removeEventListener()
        }
        catch (ex: Exception) {
            AtolaLogger.Write(ex)
        }
    }

    override fun close() {
        try {
            port.close()
        }
        catch (ex: Exception) {
            AtolaLogger.Write(ex)
        }
    }

    // Both variants open the same device path; OctopusPort fixes 9600 baud, while ExternalPort
    // defaults to 115200.
    class ExternalPort(speed: Int = 115200) : SerialComPort("/dev/ttyUSB0", speed)
    class OctopusPort : SerialComPort("/dev/ttyUSB0", 9600)
}
