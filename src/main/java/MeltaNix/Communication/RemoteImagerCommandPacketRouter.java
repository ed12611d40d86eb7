/*
 * Turns imaging events and queries into named CommandPackets, each tagged with one TransferSource,
 * and sends them to the client through a CommandPacketRouter. Three styles of delivery are used.
 * FNB, IIIC, WE and WRT call SendCommandToClient and read an answer that must hold exactly one
 * parameter. BP, OPTNP, IF and IISP also call SendCommandToClient but ignore the answer, and the
 * last three catch its CommunicationException. NGP, ODC, OJ and IBGF go through
 * SendCommandWithoutAnswerToClient. Sector data never travels in these packets:
 * SendToLargeDataSenderAsync passes it to the LargeDataSender, which sends it over a large channel
 * on its own thread.
 */
package MeltaNix.Communication;

import DalmeTix.Enums.IntermediateType;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.TransferSource;

import Communication.CommandPacket;
import Communication.CommunicationException;

/**
 implements way to communicate from LE to RIS - as these are client/server methods 
 to call functions on RemoteApp from MeltaNix
*/
public class RemoteImagerCommandPacketRouter
{

    private final CommandPacketRouter __Router;
    /**
     * Source stamped on every packet built here and passed with each buffer to the large data
     * sender.
     */
    private final TransferSource __Source;
    private final LargeDataSender __LargeDataSender;

    /**
     * No argument is checked. A null router or sender fails only when the first command or buffer
     * is sent.
     */
    public RemoteImagerCommandPacketRouter(CommandPacketRouter router, TransferSource source, LargeDataSender largeDataSender)
    {
        __Router = router;
        __Source = source;
        __LargeDataSender = largeDataSender;

    }

    /**
     * Every command from this class is built here, so each one carries __Source.
     */
    private CommandPacket CreateCommandPacket(String commandName, Object[] parameters)
    {
        return new CommandPacket(commandName, __Source, parameters);
    }

    /**
     * The receiver reads the parameters by position: result, errorByte, block, isIndentedBlock,
     * time.
     */
    private CommandPacket CreateResultCommandPacket(String commandName, DiskResult result, byte errorByte, Block block, boolean isIndentedBlock, long time)
    {
        return CreateCommandPacket(commandName, new Object[] { result, errorByte, block, isIndentedBlock, time });
    }

    public void ImagingBlockProcessed(DiskResult result, byte errorByte, Block block, boolean isIndentedBlock, long time) throws CommunicationException
    {
        // Any answer is discarded, but a CommunicationException still reaches the caller.
        CommandPacket packet = CreateResultCommandPacket("BP", result, errorByte, block, isIndentedBlock, time);
        __Router.SendCommandToClient(packet);
    }

    /**
    Asks the client for the next block to image and returns the block from its answer.
    */
    public Block ImagingFindNextBlock(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException
    {
        // The Block is sent whole, unlike WE and ODC, which send its LBA and Count as separate
        // values.
        CommandPacket packet = CreateCommandPacket("FNB", new Object[] { currentBlock, isReverseDirection, isPassCheck });
        CommandPacket answer = __Router.SendCommandToClient(packet, true);
        // A malformed answer raises an unchecked IllegalArgumentException, not a
        // CommunicationException, so callers that catch only the latter will not stop it.
        if (answer.Parameters().length != 1)
        {
            throw new IllegalArgumentException("ImagingFindNextBlock: answer.Parameters().length != 1");
        }
        return (Block) answer.Parameters()[0];
    }

    public boolean ImagingIsImagerConnected() throws CommunicationException
    {
        CommandPacket packet = CreateCommandPacket("IIIC", new Object[] {});
        CommandPacket answer = __Router.SendCommandToClient(packet, true);
        if (answer.Parameters().length != 1)
        {
            throw new IllegalArgumentException("ImagingIsImagerConnected: answer.Parameters().length != 1");
        }
        // The answer must be a Byte. Only the value 1 means connected; 0 or any other byte gives
        // false.
        return (byte) answer.Parameters()[0] == 1;
    }

    /**
     sends the write error results of the block to the client and returns its boolean answer
    */
    public boolean ImagingWriteError(Block block, DiskResult[] results) throws CommunicationException
    {
        // Each DiskResult is sent as its enum position, so two results become an int array of
        // length 2. The receiver must use the same enum order.
        int[] resultsArray = new int[results.length];
        for (int i = 0; i < results.length; i++)
        {
            resultsArray[i] = results[i].ordinal();
        }
        CommandPacket packet = CreateCommandPacket("WE", new Object[] { block.LBA(), block.Count(), resultsArray });
        CommandPacket answer = __Router.SendCommandToClient(packet);
        if (answer.Parameters().length != 1)
        {
            throw new IllegalArgumentException("ImagingWriteError: answer.Parameters().length != 1");
        }
        // The single answer parameter must be a Boolean, or the cast throws ClassCastException.
        return (boolean) answer.Parameters()[0];
    }

    public void ImagingNotifyGrowingProgress(byte targetNumber, byte progress, long requiredSizeInBytes)
    {
        CommandPacket packet = CreateCommandPacket("NGP", new Object[] { targetNumber, progress, requiredSizeInBytes });
        __Router.SendCommandWithoutAnswerToClient(packet);
    }

    public void OnDirectionChange(boolean isReverse, Block lastBlockBeforeDirectionChange)
    {
        // The block is flattened into its LBA and Count, so the packet has three parameters.
        CommandPacket packet = CreateCommandPacket("ODC", new Object[] { isReverse, lastBlockBeforeDirectionChange.LBA(), lastBlockBeforeDirectionChange.Count() });
        __Router.SendCommandWithoutAnswerToClient(packet);
    }

    public void OnImagingJump(long fromLba, long toLba)
    {
        CommandPacket packet = CreateCommandPacket("OJ", new Object[] { fromLba, toLba });
        __Router.SendCommandWithoutAnswerToClient(packet);
    }

    public void OnProceedToNextPass(int maxBlockSize, int timeOut, int ioMode, int jumpSectors,
        boolean isReverseDirection, boolean disableReadLookahead,
        int consecutivePowerCycles, int consecutiveErrors, int resetCount, int powerCycleCount, int passNumber,
        long cursorLba, long cursorLbCount, long lastBlockBeforeDirectionChangeLba, long lastBlockBeforeDirectionChangeLbCount
    )
    {
        // Fifteen values are sent in declaration order, and the receiver must unpack them in
        // exactly this order.
        CommandPacket packet = CreateCommandPacket("OPTNP", new Object[] { maxBlockSize, timeOut, ioMode, jumpSectors, 
            isReverseDirection, disableReadLookahead,
            consecutivePowerCycles, consecutiveErrors, resetCount, powerCycleCount, passNumber,
            cursorLba, cursorLbCount, lastBlockBeforeDirectionChangeLba, lastBlockBeforeDirectionChangeLbCount

        });
        // A failed send is swallowed here, so callers never see an error for a pass change. IF and
        // IISP below do the same.
        try
        {
            __Router.SendCommandToClient(packet);
        }
        catch (CommunicationException e)
        {
        }
    }

    public void ImagingFinished(IntermediateType additionalInformation)
    {
        try
        {
            __Router.SendCommandToClient(CreateCommandPacket("IF", new Object[] { additionalInformation }), true);
        }
        catch (CommunicationException e)
        {
        }
    }

    public void ImagingIsSectorProcessed(long lba, boolean waitProcessing)
    {
        try
        {
            __Router.SendCommandToClient(CreateCommandPacket("IISP", new Object[] { lba, waitProcessing }));
        }
        catch (CommunicationException e)
        {
        }
    }

    public void BitlockerGUIDFound(String[] guids)
    {
        // The GUID array itself becomes the parameter array, so two GUIDs give a packet with two
        // String parameters.
        CommandPacket packet = CreateCommandPacket("IBGF", guids);
        __Router.SendCommandWithoutAnswerToClient(packet);
    }

    /**
     calls command packet router with wrt
    */
    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException
    {
        // The answer must be one DiskResult array, one entry per remote target as the client
        // reports them.
        CommandPacket answer = __Router.SendCommandToClient(CreateCommandPacket("WRT", new Object[] { block }));
        if (answer.Parameters().length != 1)
        {
            throw new IllegalArgumentException("WriteRemoteTargets: answer.Parameters().length != 1");
        }
        return (DiskResult[]) answer.Parameters()[0];
    }

    /**
     passes the buffer to the large data sender thread
    */
    public void SendToLargeDataSenderAsync(Block block, CopyBuffer buffer)
    {
        // A null buffer throws IllegalArgumentException. With compression off, this call spins
        // until the sender thread has released the previous buffer, block and source.
        __LargeDataSender.Received(__Source, buffer, block);
    }
}
