package ComPort;

import Common.AtolaLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Thread that collects what arrives on the mediator's input stream and tells the mediator about
 * each arrival. It polls the stream instead of blocking in read, so Stop() with an interrupt ends
 * it even while no data comes. Read and ReadBytes take everything collected so far.
 */
final class SerialReader extends Thread
{
    private static final long POLL_MS = 10L;

    private final SerialPortMediator __Mediator;
    private final ByteArrayOutputStream __Received = new ByteArrayOutputStream();
    private volatile boolean __IsStopped;

    SerialReader(SerialPortMediator mediator)
    {
        super("SerialReader");
        if(mediator == null)
        {
            throw new IllegalArgumentException("mediator");
        }
        __Mediator = mediator;
        setDaemon(true);
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[4096];
        while(!__IsStopped && !__Mediator.IsStopped())
        {
            try
            {
                InputStream inputStream = __Mediator.InputStream();
                int available = (inputStream == null) ? 0 : inputStream.available();
                if(available <= 0)
                {
                    Thread.sleep(POLL_MS);
                    continue;
                }

                int count = inputStream.read(buffer, 0, Math.min(available, buffer.length));
                if(count > 0)
                {
                    synchronized(__Received)
                    {
                        __Received.write(buffer, 0, count);
                        __Received.notifyAll();
                    }
                    __Mediator.DataReceived();
                }
            }
            catch(InterruptedException ex)
            {
                // Stop() interrupts the sleep; the loop condition decides.
            }
            catch(IOException ex)
            {
                // The stream was closed or failed: this reader is done.
                AtolaLogger.WriteError(ex);
                return;
            }
        }
    }

    /**
     * Everything received since the last read, as text in the platform charset (the one Write
     * uses); empty when nothing came.
     */
    String Read()
    {
        synchronized(__Received)
        {
            String result = __Received.toString();
            __Received.reset();
            return result;
        }
    }

    /**
     * Everything received since the last read, waiting up to timeout milliseconds for the first
     * byte when nothing is there yet; empty when nothing came in time.
     */
    byte[] ReadBytes(int timeout)
    {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized(__Received)
        {
            try
            {
                long remaining = timeout;
                while(__Received.size() == 0 && remaining > 0)
                {
                    __Received.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            }
            catch(InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            byte[] result = __Received.toByteArray();
            __Received.reset();
            return result;
        }
    }

    void Stop()
    {
        __IsStopped = true;
    }
}
