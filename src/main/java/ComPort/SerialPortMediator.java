/*
 * Wraps the serial device at /dev/ttyUSB0 as a port object: the streams opened on the device file
 * carry writes and back a SerialReader, while baud rate is read and set by running stty in a
 * shell. Open must come before Read, ReadBytes, Write or WriteBytes, because those use the reader
 * and output stream that Open creates. The reader reports incoming data through DataReceived,
 * which sets a flag and forwards to the supplied handler. Read and ReadBytes clear that flag
 * again.
 */
package ComPort;

import DalmeTix.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.IDataReceivedHandler;
import Common.ShellHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SerialPortMediator
{
    static final String DEFAULT_PORT = "/dev/ttyUSB0";
    private static final String GET_BAUD_RATE_COMMAND = "stty -F %s";
    /**
     * %1$s is the device path and %2$s the speed, used twice so input and output speeds always
     * match; the flags put the line in raw mode with no echo, canonical processing or output
     * translation.
     */
    private static final String SET_BAUD_RATE_COMMAND = "stty -F %1$s clocal cstopb cs8 -echo -echoe " + "-echoctl -echoke -echok -icanon -icrnl -ignpar -inlcr " + "-iexten -isig -ixon -hupcl nl0 cr0 tab0 bs0 vt0 ff0 -parity -opost -ocrnl -onlcr ispeed %2$s ospeed %2$s";

    private static final String SPEED_WORD = "speed";
    private static final String BAUD_WORD = "baud";

    private String __PortName;
    private final IDataReceivedHandler __DataRecievedHandler;
    private SerialReader __Reader;

    private boolean __IsStopped;
    /**
     * Volatile because it is set in DataReceived and cleared in Read and ReadBytes, which may run
     * on different threads.
     */
    private volatile boolean __DataReceived;

    private FileInputStream __InputStream;
    private FileOutputStream __OutputStream;

    public SerialPortMediator(final IDataReceivedHandler dataReceivedHandler)
            throws SerialPortException
    {
        if(dataReceivedHandler == null)
        {
            throw new IllegalArgumentException("dataReceivedHandler");
        }

        // Construction fails when the device node is absent, so a built instance always refers to
        // an existing device path, though the port is not opened yet.
        if(!new File(DEFAULT_PORT).exists())
        {
            throw new SerialPortException("Device '" + DEFAULT_PORT + "' does not exist");
        }

        __PortName = "DS Ethernet COM Port";
        __DataRecievedHandler = dataReceivedHandler;
        __IsStopped = false;
        __DataReceived = false;
    }

    /**
     * Sets the flag before notifying the handler, so a handler that reads immediately clears a
     * flag that is already set.
     */
    void DataReceived()
    {
        __DataReceived = true;
        __DataRecievedHandler.DataReceived();
    }    

    public String PortName()
    {
        return __PortName;
    }

    public void SetPortName(String portName) 
    {
    }

    /**
     * Parses the text between "speed" and "baud" in stty output; for example "speed 115200 baud;
     * line = 0;" gives " 115200 " and returns 115200. Throws UnsupportedOperationException if
     * either word is missing or "baud" comes before "speed".
     */
    public int BaudRate()
    {
        int result = 0;

        String shellCommand = String.format(GET_BAUD_RATE_COMMAND, DEFAULT_PORT);
        String commandResult = ShellHelper.RunShellCommandStdOut(shellCommand);
        int speedWordIndex = commandResult.indexOf(SPEED_WORD);
        int baudWordIndex = commandResult.indexOf(BAUD_WORD);

        if((baudWordIndex < 0) || ((speedWordIndex < 0) || (baudWordIndex <= speedWordIndex)))
        {
            throw new UnsupportedOperationException("GET_BAUD_RATE_COMMAND failed. Command result: " + commandResult);
        }

        String baudRateText = commandResult.substring(speedWordIndex + SPEED_WORD.length(), baudWordIndex);
        baudRateText = baudRateText.trim();

        result = Integer.parseInt(baudRateText);

        return result;
    }

    public void SetBaudRate(int value)
    {
        String shellCommand = String.format(
                SET_BAUD_RATE_COMMAND,
                DEFAULT_PORT,
                value);
        // stty normally prints nothing when setting succeeds, so any output is logged as
        // information.
        String commandResult = ShellHelper.RunShellCommandStdOut(shellCommand);

        if(commandResult.length() > 0)
        {
            AtolaLogger.WriteInfo(commandResult);
        }
    }

    public int ReceiveThreshold()
    {
        return 1;
    }

    public void SetReceiveThreshold(int value) 
    {
    }

    public boolean IsOpen()
    {
        return (__InputStream != null) && (__OutputStream != null);
    }

    /**
     * If the output stream cannot be opened after the input stream succeeded, the error is only
     * logged and the input stream stays set, so IsOpen still returns false.
     */
    public void Open()
    {
        try
        {
            __InputStream = new FileInputStream(DEFAULT_PORT);
            __OutputStream = new FileOutputStream(DEFAULT_PORT);

            // A reader left from an earlier Open is told to stop before the new one starts, so
            // only one reader is started per Open.
            StopSerialReaderIfRunning();

            __Reader = new SerialReader(this);
            __Reader.start();
        }
        catch(FileNotFoundException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }

    public void Close()
    {
        try
        {
            if(__InputStream != null)
            {
                __InputStream.close();
                __InputStream = null;
            }
            if(__OutputStream != null)
            {
                __OutputStream.close();
                __OutputStream = null;
            }

            StopSerialReaderIfRunning();
        }
        catch(IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }        
    }

    /**
     * Requires a prior Open; the reader does the reading and this only clears the data-received
     * flag afterwards.
     */
    public String Read()
    {
        String result = __Reader.Read(); 
        __DataReceived = false;
        return result;
    }

    public byte[] ReadBytes(int timeout)
    {
        byte[] result = __Reader.ReadBytes(timeout);        
        __DataReceived = false;
        return result;
    }

    public void Write(String data)
    {
        // On a write-protected source the write is dropped silently, before the null check, so
        // null data does not throw in that state.
        if(GPIOMediator.Instance().IsWriteProtectedSource())
        {
            return;
        }

        if(data == null)
        {
            throw new IllegalArgumentException("data");
        }        

        try
        {
            byte[] byteData = data.getBytes();
            String s = "";
            for(byte b : byteData)
            {
                s += Integer.toHexString(b);
            }

            // Encodes with the platform default charset.
            __OutputStream.write(data.getBytes());
        }
        catch(IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }

    public void WriteBytes(byte[] data)
    {
        if(GPIOMediator.Instance().IsWriteProtectedSource())
        {
            return;
        }

        if(data == null)
        {
            throw new IllegalArgumentException("data");
        }   

        try 
        {
            __OutputStream.write(data);
        } 
        catch(IOException ex) 
        {
            AtolaLogger.WriteError(ex);
        }
    }

    public void Stop()
    {
        __IsStopped = true;
    }

    public boolean IsStopped()
    {
        return __IsStopped;
    }

    public FileInputStream InputStream()
    {
        return __InputStream;
    }

    /**
     * Signals the reader to stop and interrupts any blocking wait, but does not join it, so the
     * thread may still be ending when this returns.
     */
    private void StopSerialReaderIfRunning()
    {
        if((__Reader != null) && __Reader.isAlive())
        {
            __Reader.Stop();
            __Reader.interrupt();
        }
    }

}
