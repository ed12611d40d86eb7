/*
 * Handles the unit-specific network commands: IP updates, a three-step firmware upload (start,
 * chunks, finish), and version and IP queries. QuickCommandDeserialize decodes the raw bytes of
 * the overridden commands into parameters, IsCommandOverriden reports which commands take that
 * path, and Route dispatches a packet, returning null for any command it does not handle. The
 * firmware upload keeps a static temp file and output stream between calls, so start must come
 * before any chunk or finish. The constructor performs a hard reset of IPs and hostname, then
 * exits the process, when the reset button is pressed and a marker file exists.
 */
package quareLio;

import DalmeTix.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Enums.UnitType;
import Common.Helper;
import Common.ShellHelper;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;
import Communication.NetworkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DSEthernetRouter implements IOtherCommandPacketRouter
{
    private static final String FILE_UPDATE_FIRMWARE = "UpdateFirmware.sh";
    private static final String SCRIPT_UPDATE_DISKSENSE_IP = "SCRIPT_UPDATE_DISKSENSE_IP";
    private static final String DISKSENSE2_UPDATE_FIRMWARE_START = "DISKSENSE2_UPDATE_FIRMWARE_START";
    private static final String DISKSENSE2_UPDATE_FIRMWARE_FINISH = "DISKSENSE2_UPDATE_FIRMWARE_FINISH";
    private static final String DISKSENSE2_UPDATE_FIRMWARE_CHUNK = "DISKSENSE2_UPDATE_FIRMWARE_CHUNK";
    private static final String GET_SERVER_IPS = "GSP";
    private static final String SET_DYNAMIC_IP = "SDIP";
    private static final String GET_SERVER_VERSION = "GSV";

    private static final String VERSION_FILENAME = "/home/atola/ds/Version";
    /**
     * Static, so the upload state is shared by every router instance; it stays null until the
     * first firmware start creates a temp file in TEMP_FOLDER.
     */
    private static File firmwareFile = null;
    /**
     * Left open between chunk packets; it is closed only by the next firmware start or by finish.
     */
    private static FileOutputStream firmwareFileStream;
    private final DSEthernetApplication application;

    /**
     * Its presence is what allows the hard-reset path; it is deleted on every construction, so a
     * reset needs the file to exist again at the next start.
     */
    private static final String IP_RESET_POSSIBLE_FILE = "/dev/shm/DiskSenseIPResetPossible";

    private final BinaryDataFormatter formatter;

    /**
     * The mediator is used only for the reset-button check and is not stored.
     */
    public DSEthernetRouter(final DSEthernetApplication application, final GPIOMediator mediator) throws IOException {
        if (mediator == null) {
            throw new IllegalArgumentException("mediator");
        }
        
        if (application == null) {
            throw new IllegalArgumentException("application");
        }
        
        this.application = application;
        
        this.formatter = new BinaryDataFormatter();
        
        if (mediator.HardResetButtonPressed() && IPResetPossibleFileExists()) // Reset only while the reset-possible marker file exists
        {
            // Removing the marker before resetting means the next start will not repeat the reset.
            DeleteIPResetPossibleFile();
            
            NetworkHelper.UpdateIPs(NetworkHelper.DEFAULT_IPS, 1500);
            ResetHostname();
            
            AtolaLogger.WriteInfo("Unit hard reset completed.");
            application.Stop();
            // The constructor never returns in this case; the process ends with status 2 after the
            // application is stopped.
            System.exit(2);
        }
        
        // The marker is consumed on every start, whether or not the button was pressed.
        DeleteIPResetPossibleFile();
    }
    
    private void DeleteIPResetPossibleFile() {
        if (IPResetPossibleFileExists()) {
            final File file = new File(IP_RESET_POSSIBLE_FILE);
            file.delete();
        }
    }
    
    private boolean IPResetPossibleFileExists() {
        final File file = new File(IP_RESET_POSSIBLE_FILE);
        return file.exists();
    }
    
    /**
     * Accepts either a Long size, with the data to follow in chunk packets, or the whole image as
     * one byte array. It discards any previous temp file and stream first. It replies false if
     * that old file cannot be deleted, if the parameter has another type, or if the disk is too
     * small; otherwise it replies true.
     */
    private CommandPacket UpdateFirmwareStart(final CommandPacket commandPacket) throws IOException {
        // Stop GPIO before the firmware update
        GPIOMediator.Instance().Stop(); 
        
        boolean result = true;
        final Object[] parameters = commandPacket.Parameters();
        
        if (parameters.length != 1) {
            throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
        }

        if (firmwareFile != null && firmwareFile.exists()) {
            if (!firmwareFile.delete()) {
                return new CommandPacket(commandPacket, new Object[] { false });
            }
        }

        if (firmwareFileStream != null) {
            firmwareFileStream.close();
        }

        byte[] fileBytes = null;
        long fileSize;

        if (parameters[0] instanceof Long) {
            fileSize = (Long) parameters[0];
            // Thrown exceptions are caught and logged in Route, and the reply then falls back to
            // true.
            if (fileSize == 0) {
                throw new IllegalArgumentException("UpdateFirmware: fileSize == 0");
            }
        } else if (parameters[0] instanceof byte[]) {
            fileBytes = (byte[]) parameters[0];
            // The image arrives in one packet, so its size is the array length and it is written
            // at once below.
            fileSize = fileBytes.length;
        } else {
            return new CommandPacket(commandPacket, new Object[] { false });
        }

        firmwareFile = File.createTempFile("firmware", "", new File(CommonConstants.TEMP_FOLDER));
        firmwareFileStream = new FileOutputStream(firmwareFile);
        
        // The check runs after the file and stream are created. For example, 200 MB requested with
        // 150 MB usable gives false, but the new file and stream stay set.
        if (fileSize > firmwareFile.getUsableSpace())
        {
            result = false;
            return new CommandPacket(commandPacket, new Object[] { result });
        }
        
        if (fileBytes != null)
        {
            firmwareFileStream.write(fileBytes);
        }
                        
        return new CommandPacket(commandPacket, new Object[] { result });
    }
    
    private CommandPacket UpdateFirmwareChunk(final CommandPacket command) {
        if (command.Parameters().length != 2) {
            throw new IllegalArgumentException("command.Parameters().length != 2");
        }

        // Without a preceding start there is nowhere to write, so the chunk is refused with false.
        if (firmwareFile == null || firmwareFileStream == null) {
            return new CommandPacket(command, new Object[] { false });
        }
        
        // Only the first bytesRead bytes of the array are written; a final chunk may carry 300
        // valid bytes in a 4096-byte buffer.
        final int bytesRead = (Integer) command.Parameters()[0];
        final byte[] bytes = (byte[]) command.Parameters()[1];
        try {
            firmwareFileStream.write(bytes, 0, bytesRead);
            
        } catch (IOException ex) {
            return new CommandPacket(command, new Object[] { false }); 
        }
        
        return new CommandPacket(command, new Object[] { true });
    }
    
    /**
     * Once a firmware file exists, this method never returns. It stops the application, unpacks
     * the image, runs the update script, then sleeps one second and exits with status 1, even when
     * any step throws.
     */
    private void UpdateFirmwareFinish() throws IOException {
        if (firmwareFileStream != null) {
            firmwareFileStream.close();
        }

        if (firmwareFile == null) {
            return;
        }
        
        try {
            application.Stop();
        } finally {
            try {
                Helper.UnzipAndCopyFirmware(firmwareFile);
                
                // A missing version file only logs a warning; the update still proceeds.
                final boolean result = Helper.CheckIfVersionFileExists(VERSION_FILENAME);
                if(!result)
                {
                    // now we will update firmware without complete checking
                    AtolaLogger.WriteWarning("Version file is not found");
                }
                
                ShellHelper.RunShScript("Scripts/" + FILE_UPDATE_FIRMWARE);
            } catch (Throwable e) {
                AtolaLogger.Write(e);
            } finally {
                Helper.ThreadSleep(1000); 
                System.exit(1);
            }
        }
    }
    
    /**
     * Takes one to ten addresses and converts each parameter with toString. The connection is
     * refreshed after the IPs are written.
     */
    private void UpdateIP(final CommandPacket commandPacket) throws IOException {
        final Object[] parameters = commandPacket.Parameters();
        
        // Incoming packet expected
        // IPAddress1, IPAddress2, ...
        if (parameters.length < 1) {
            throw new IllegalArgumentException("UpdateIP: parameters.length < 1");
        }
        
        if (parameters.length > 10) {
            throw new IllegalArgumentException("UpdateIP: parameters.length > 10");
        }
        
        final String[] ipAddresses = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            ipAddresses[i] = parameters[i].toString();
        }

        NetworkHelper.UpdateIPs(ipAddresses, 1500);
        NetworkHelper.RefreshConnection(true);
    }
    
    private void ResetHostname() {
        String defaultHostname = "disksense2";
        NetworkHelper.SetHostName(defaultHostname);
    }
    
    private CommandPacket GetServerVersion(final CommandPacket command) {
        final String version = DSEthernetApplication.GetVersion();
        
        // The reply carries the version string followed by the unit type.
        final CommandPacket response = new CommandPacket(command, new Object[] { version, UnitType.DiskSenseForensic });
        return response;
    }
    
    private CommandPacket GetServerIPs(final CommandPacket command) {
        final String[] ips = NetworkHelper.GetExistingIps();
        
        // The IP strings themselves become the reply parameters, one per address.
        final CommandPacket response = new CommandPacket(command, ips);
        return response;
    }
    
    // Handles the server-specific commands; returns null for commands not handled here
    @Override
    public Object Route(final CommandPacket commandPacket)
    {
        if (commandPacket == null) {
            throw new IllegalArgumentException("commandPacket");
        }
        
        // Stays null for commands that send no reply of their own (IP update, firmware finish,
        // SDIP); those are answered with true.
        CommandPacket response = null;

        try
        {
            if(commandPacket.CommandName().equals(SCRIPT_UPDATE_DISKSENSE_IP))
            {
                UpdateIP(commandPacket);
            }
            else if(commandPacket.CommandName().equals(DISKSENSE2_UPDATE_FIRMWARE_START))
            {
                response = UpdateFirmwareStart(commandPacket);
            }
            else if(commandPacket.CommandName().equals(DISKSENSE2_UPDATE_FIRMWARE_CHUNK))
            {
                response = UpdateFirmwareChunk(commandPacket);
            }
            else if(commandPacket.CommandName().equals(DISKSENSE2_UPDATE_FIRMWARE_FINISH))
            {
                UpdateFirmwareFinish();
            }
            else if(commandPacket.CommandName().equals(GET_SERVER_VERSION))
            {
                response = GetServerVersion(commandPacket);
            }
            else if(commandPacket.CommandName().equals(GET_SERVER_IPS))
            {
                response = GetServerIPs(commandPacket);
            }
            else if (commandPacket.CommandName().equals(SET_DYNAMIC_IP))
            {
                // Acknowledged without any action
            } else {               
              return null;  // Command not overriden and not handled, must call regular Route()
            }
        }
        catch (Exception ex)
        {
            // The exception is logged and not rethrown, so the caller still gets either the
            // response already built or true.
            AtolaLogger.WriteError(ex);
        }
        
        if (response == null)
        {
            return true;
        }
        else
        {
            return response;
        }
        
    } 
    
    // Deserializes the parameters of the commands overriden by this router
    @Override
    public CommandPacket QuickCommandDeserialize(final String commandName, final byte[] byteData)
    {
        // Reads the common header fields; the Take calls below continue from the formatter's
        // deserialization cursor, in the order the fields were written.
        final DataPacket baseDataPacket = this.formatter.DeserializeBaseData(byteData);
        Object[] parameters;
        
        if (commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP)) 
        {
            // The payload is a count followed by that many strings.
            final int ipCount = this.formatter.TakeIntegerBytes(byteData);
            parameters = new Object[ipCount];
                
            for (int i = 0; i < ipCount; i++) {
                parameters[i] = this.formatter.TakeString(byteData);
            }
        } 
        else if (commandName.equals(DISKSENSE2_UPDATE_FIRMWARE_START)) 
        {
            // More than 8 bytes left means the whole image was sent as a byte array. 8 or fewer
            // means an 8-byte long size, for example exactly 8 remaining gives a Long.
            if ((byteData.length - this.formatter.DeserializationCursor()) > 8) {
                byte[] fileSize = this.formatter.TakeByteArray(byteData);
                parameters = new Object[] { fileSize };
            } else {
                long fileSize = this.formatter.TakeLongBytes(byteData);
                parameters = new Object[] { fileSize };
            }
        } 
        else if (commandName.equals(DISKSENSE2_UPDATE_FIRMWARE_CHUNK)) 
        {
            // The count comes first, then the buffer, which matches the order UpdateFirmwareChunk
            // reads them in.
            final int bytesRead = this.formatter.TakeIntegerBytes(byteData);
            final byte[] bytes = this.formatter.TakeByteArray(byteData);
            parameters = new Object[] { bytesRead, bytes };
        } 
        else if (commandName.equals(DISKSENSE2_UPDATE_FIRMWARE_FINISH)) 
        {
            parameters = new Object[] {};
        }
        else 
        {
            // Only the four commands that IsCommandOverriden accepts can be decoded here; any
            // other name, including the version and IP queries, is rejected.
            throw new UnsupportedOperationException(commandName);
        }
        
        // The controller, channel and device indexes and the exception bit are passed through unchanged
        return new CommandPacket(commandName, baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), parameters);
    }

    // Commands deserialized by this router instead of the default one
    @Override
    public final boolean IsCommandOverriden(final String commandName) {
        // A null or empty name is rejected rather than treated as not overridden.
        if (commandName == null || commandName.length() == 0) {
            throw new IllegalArgumentException("commandName");
        }
        
        // Control Commands
        if (commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
        {
            return true;
        }
        else if (commandName.equals(DISKSENSE2_UPDATE_FIRMWARE_START)) 
        {
            return true;
        } 
        else if (commandName.equals(DISKSENSE2_UPDATE_FIRMWARE_FINISH)) 
        {
            return true;
        }
        else if (commandName.equals(DISKSENSE2_UPDATE_FIRMWARE_CHUNK))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
