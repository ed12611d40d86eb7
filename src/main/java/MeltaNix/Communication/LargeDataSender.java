package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferCompressor;
import Common.DiskResultWithData;
import Common.Helper;
import Common.IBlockTransferer;
import Common.TransferSource;

import Communication.CommandPacket;
import Communication.IBlockReceivedListener;

/**
 * provides way to send large data. Sends each received buffer to remote application through a large channel.
 * Data is compressed before sending when compression is switched on.
 */
public class LargeDataSender extends Thread implements IBlockReceivedListener, IBlockTransferer
{
    private final CommandPacketRouter __Router; 
    private boolean __Stopped; // buffer sender is stopped
    private volatile CopyBuffer __BufferToSend; // copy buffer to send to the router
    private volatile Block __BlockToSend; // place to store the last received block
    private final Object __SendMonitor; // sync object fo sending functionality
    private boolean __CompressData; // flag set if we want to compress data
    private final CopyBufferCompressor __BufferCompressor; // utility class to compress data
    private volatile TransferSource __Source;
    private final int __Index; // index of concrete LargeDataSender in list of LargeChannels
    
    /**
     * @param router router to send buffers through
     * @param index index in list of large channels
     */
    public LargeDataSender(CommandPacketRouter router, int index)
    {
        if(router == null) 
            throw new IllegalArgumentException("router");
        setName("LargeDataSender: " + index);
        setPriority(9);
        __Index = index;
        __Router = router;
        __BlockToSend = null;
        __BufferToSend = null;
        __Source = null;
        __SendMonitor = new Object();
        __CompressData = false;
        __BufferCompressor = new CopyBufferCompressor(this);
        
    }
    
    /**
     Send the data of the buffer together with its result and block to remote application through the router.
    */
    private void Send(CopyBuffer buffer, Block block)
    {
        // A buffer without a result throws to run(), which logs it and drops the buffer.
        DiskResultWithData result = buffer.Result();
        
        if(result == null)
            throw new UnsupportedOperationException("CopyBuffer.Result() == null");
        
        // The receiver must read the parameters in this order. The (byte) cast keeps only the low
        // byte of the ordinal, and the (int) cast narrows the count.
        CommandPacket command = new CommandPacket("SLD", __Source, 
        new Object[] 
        {
            (byte) result.DiskResult().ordinal(),
            block.LBA(), (int) block.Count(),
            result.LongResult(),
            result.StatusRegister(),
            result.ErrorRegister(),
            
            buffer.IsByteBufferCompressed(), // tells the receiver whether the data is compressed
            buffer
        });
        // __Index selects which large channel carries the packet.
        __Router.SendToLargeChannel(command, __Index);
    }
    
    @Override
    public void run()
    {
        // The compressor thread starts when this thread's run loop starts, not in the constructor.
        __BufferCompressor.start();
        
        while(!IsStopped())
        {
            // Transfer sets all three slots before it notifies, so a send needs all of them.
            boolean sent = false;
            if(__BufferToSend != null && __BlockToSend != null && __Source != null)
            {
                try
                {
                    Send(__BufferToSend, __BlockToSend);
                }
                catch (RuntimeException ex)
                {
                    AtolaLogger.WriteError(ex);
                }
                sent = true;
            }
            
            // sleep for new data to send
            synchronized(__SendMonitor)
            {
                try
                {
                    // Clearing the slots is what releases a Transfer caller polling in its wait
                    // loop.
                    if(sent || __BufferToSend == null || __BlockToSend == null || __Source == null)
                    {
                        __BufferToSend = null;
                        __BlockToSend = null;
                        __Source = null;
                        if(!IsStopped())
                            __SendMonitor.wait(); // wait for new data
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interrupt does not end the loop; only __Stopped does.
                    AtolaLogger.WriteError(ex);
                }
            }
        }
        
    }

    /**
     Returns true if the buffersender is stopped. False otherwise.
    */
    public boolean IsStopped()
    {
        return __Stopped;
    }
    
    /**
     Stop the buffer sender and its compressor.
    */
    public void Stop()
    {
        synchronized(__SendMonitor)
        {
            __Stopped = true;
            __SendMonitor.notifyAll();
        }
        
        if(__BufferCompressor != null)
            __BufferCompressor.Stop();
    }

    // IBlockReceivedListener events
    @Override
    public void Received(TransferSource source, CopyBuffer buffer, Block block)
    {
        if(buffer == null)
            throw new IllegalArgumentException("buffer");
        
        // The flag is read for each buffer, so SwitchCompression takes effect from the next
        // received buffer.
        if(__CompressData)
            __BufferCompressor.UpdateAndTransfer(source, buffer, block); // compress and transfer the buffer
        else
            Transfer(source, buffer, block); // dont compress just add the buffer directly to send
    }
    
    // IBlockTransferer events
    @Override
    public void Transfer(TransferSource source, CopyBuffer buffer, Block block)
    {
        if(buffer == null)
            throw new IllegalArgumentException("buffer");
        
        
        // we are waiting with adding new buffer until the buffer, oldBlock and oldTransferSource are free. 
        while(__BufferToSend != null || __BlockToSend != null || __Source != null)
        {
            Helper.ThreadSleep(1); // sleep only thread for 1ms
        }
        
        // All slots are filled before the notify, so run() finds a complete set when it wakes.
        synchronized(__SendMonitor)
        {
            __BufferToSend = buffer;
            __BlockToSend = block;
            __Source = source;
            __SendMonitor.notify(); // notify for new data to send
        }
    }
    
    /**
     Switch compression mode.
     
     @param turnOnCompression True if we want to turn on compression of sent data, off otherwise.
    */
    public void SwitchCompression(boolean turnOnCompression)
    {
        __CompressData = turnOnCompression;
    }
    
    
}
