/*
 * Keeps a registry of client-side devices, each keyed by a one-byte id, and forwards block reads
 * for them through a CommandPacketRouter. Map replaces any reader that has the same id by
 * unmapping it first, so the list holds at most one reader per id and GetDevice's linear search
 * finds it. Each ClientDeviceReader keeps a reference back to this controller and calls
 * SendReadCommandToClient from its Read. That method turns the client's answer into the contents
 * and result of a CopyBuffer. Map, Unmap and GetDevice share the instance lock, but the read path
 * does not take it.
 */
package MeltaNix;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import Communication.CommandPacket;
import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * Maps drives (e.g. to client) and send commands to it.
 */
public class ClientDeviceMappingController
{
    public static final byte ID = (byte)0xAA;
    
    private final CommandPacketRouter __Router;
    /**
     * Mapped readers in the order they were added; the list changes only under the instance lock.
     */
    private final ArrayList<ClientDeviceReader> __MappedDevices;

    public ClientDeviceMappingController(CommandPacketRouter router)
    {
        __MappedDevices = new ArrayList<ClientDeviceReader>();
        Preconditions.checkNotNull(router);
        __Router = router;
    }
    public synchronized void Unmap(byte clientDeviceId)
    {
        ClientDeviceReader deviceReader = GetDevice(clientDeviceId);
        if(deviceReader == null)
            return;
        deviceReader.Close();
        __MappedDevices.remove(deviceReader);
    }
    public synchronized void Map(byte clientDeviceId, int sectorSize)
    {
        // Unmap takes the same monitor again, which Java allows, and closes and removes the old
        // reader, so an id is never listed twice.
        Unmap(clientDeviceId);
        ClientDeviceReader deviceReader = new ClientDeviceReader(clientDeviceId, sectorSize, this);
        __MappedDevices.add(deviceReader);
    }
    public synchronized ClientDeviceReader GetDevice(byte clientDeviceId)
    {
        for(ClientDeviceReader deviceReader : __MappedDevices)
        {
            // Returns the first reader whose Index matches; an id that is not mapped gives null.
            if(deviceReader.Index() == clientDeviceId)
            {
                return deviceReader;
            }
        }
        return null; 
    }
    public void SendReadCommandToClient(byte clientDeviceId, Block blockToRead, CopyBuffer destinationBuffer)
    {
        try
        {
            // Sends a command named "RCD" whose second argument equals ID and whose only parameter
            // is the block to read.
            CommandPacket command = new CommandPacket("RCD",(byte)0xAA, (byte)0, clientDeviceId, false, new Object[] {blockToRead});
            CommandPacket answer = __Router.SendCommandToClient(command);

            Object[] parameters = answer.Parameters();
            // The answer must carry exactly one parameter; any other count throws
            // IllegalArgumentException, which the catch below does not handle.
            if(parameters.length != 1)
                throw new IllegalArgumentException("SendReadCommandToClient command parameters.length != 1");

            if(parameters[0] != null)
            {
                // A non-null payload must be a byte array, and its length becomes the size: a
                // 4096-byte answer gives result Ok with size 4096. A null payload gives an empty
                // result with size 0.
                byte[] data = (byte[])parameters[0];

                DiskResultWithData resultWithData = DiskResultWithData.Create(DiskResult.Ok, data.length);
                destinationBuffer.FillBuffer(data);
                destinationBuffer.SetResultAndSize(resultWithData, data.length);
            }
            else
            {
                destinationBuffer.SetResultAndSize(DiskResultWithData.CreateEmpty(), 0);
            }
        }
        catch(CommunicationException ex)
        {
            // Communication failures are logged and reported as an empty result of size 0, so the
            // caller still gets its buffer back.
            Common.AtolaLogger.Write(ex);
            destinationBuffer.SetResultAndSize(DiskResultWithData.CreateEmpty(), 0);
        }
    }
}
