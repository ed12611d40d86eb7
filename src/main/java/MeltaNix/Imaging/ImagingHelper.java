/*
 * Turns device string IDs from Settings into ReadWritable objects. An ID starting with "[" names
 * an image file and one starting with "#" names a PC device, both wrapped as RemoteTarget. Any
 * other ID is read as comma-separated controller, channel and device indices into the controllers
 * array, with an optional fourth part naming the image file mounted on that channel. GetSource
 * resolves the single source ID with no remote, and GetTargets resolves each target ID, numbering
 * the targets from 0.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.ReadWritable;

import Common.AtolaLogger;

import FileSystems.EWFExFatFile.EWFExFatFile;
import FileSystems.ExFatImageFile;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

@SuppressWarnings("UnusedParameters")
public class ImagingHelper {

    //region Private methods
    private static ReadWritable GetDevice(ATAController[] controllers
            , String stringId
            , RemoteImager remote
            , byte targetNumber) throws ImagerException, IOException, ATADeviceException {
        ReadWritable result = null;
        // File
        if (stringId.startsWith("[")) {
            // Removes every "[" or "]" anywhere in the ID, so "[disk.img]" becomes "disk.img".
            String name = ParseDeviceName(stringId, "[]");
            return new RemoteTarget(name, remote, RemoteTargetType.ImageFile);
        }
        // Remote Device
        if (stringId.startsWith("#")) {
            String name = ParseDeviceName(stringId, "#");
            return new RemoteTarget(name, remote, RemoteTargetType.PcDevice);
        }

        // Local Device
        Iterable<String> parts = Splitter.on(',').split(stringId);
        try {
            // Parse String ID
            Iterator<String> it = parts.iterator();

            // For example, "1,0,2" selects controller 1, the channel with index 0 and device 2.
            // Each index is parsed as a signed byte.
            byte controllerIndex = new Byte(it.next());
            byte channelIndex = new Byte(it.next());
            byte deviceIndex = new Byte(it.next());

            // Check index of Controller
            if (controllerIndex >= controllers.length)
                throw new IllegalArgumentException("Incorrect controller index: " + controllerIndex);
            ATAController controller = controllers[controllerIndex];
            // Check index of Channel
            if (!controller.ContainsIndex(channelIndex))
                throw new IllegalArgumentException("Incorrect channel index: " + channelIndex);
            ATAChannel channel = controller.GetChannelByIndex(channelIndex);
            // Check index of Device
            if (deviceIndex >= channel.Devices().length)
                throw new IllegalArgumentException("Incorrect device index: " + deviceIndex);
            result = (ReadWritable) channel.Devices()[deviceIndex];

            // IFOR on LDev
            if (it.hasNext()) {
                if (channel.GetChannelMode() != ChannelMode.FileOnMasterDevice)
                    throw new ImagerException("Channel is not in FileOnMasterDevice mode.");

                // IFOR was selected, but we need to check mounted IFOT and given IFOR: identical
                String imageFileName = ParseDeviceName(it.next(), "[]").toLowerCase();

                // file names are compared ignoring case
                ExFatImageFile ifot = (ExFatImageFile) result;
                // Names are compared in lower case. On a mismatch, an EWF file gets a second
                // chance through IsTheSameFile, and any other file type fails at once.
                if(!ifot.FileName().toLowerCase().equals(imageFileName)){
                    if(!(ifot instanceof EWFExFatFile)){
                        throw new ImagerException("Given filename differences from selected IFOR on channel.");
                    }
                    if(!((EWFExFatFile)ifot).IsTheSameFile(imageFileName)){
                        throw new ImagerException("Given filename differences from selected IFOR on channel.");
                    }
                }
                // The matched file is wrapped with this target's number and the remote.
                result = new ExFatImageFileTarget(targetNumber, ifot, remote);
            }
        }
        catch (NoSuchElementException e) {
            // An ID with fewer than three comma-separated parts ends up here; the error is only
            // logged, and the method returns whatever was resolved so far, null in that case.
            AtolaLogger.Write(e);
            AtolaLogger.Write("Invalid StringId: " + stringId);
        }
        return result;
    }

    private static String ParseDeviceName(String deviceName, String delimiters) {
        //noinspection UnnecessaryLocalVariable
        String result = CharMatcher.anyOf(delimiters).removeFrom(deviceName);
        return result;
    }

    //endregion

    //region Public methods
    public static ReadWritable GetSource(ATAController[] controllers
            , Settings settings) throws ImagerException, IOException, ATADeviceException {
        Preconditions.checkNotNull(controllers);
        Preconditions.checkNotNull(settings);

        // The source is always resolved without a remote and with target number 0.
        return GetDevice(controllers, settings.SourceStringId(), null, (byte) 0);
    }

    public static ReadWritable[] GetTargets(ATAController[] controllers
            , Settings settings, RemoteImager remote)
            throws ImagerException, IOException, ATADeviceException {
        Preconditions.checkNotNull(controllers);
        Preconditions.checkNotNull(settings);

        // Initializing targets
        String[] stringIds = settings.TargetStringIdList();
        ReadWritable[] devices = new ReadWritable[stringIds.length];
        // Target numbers follow list order, so the third ID in the list gets number 2.
        byte targetNumber = 0;
        for (int i = 0; i < stringIds.length; i++) {
            String s = stringIds[i];
            devices[i] = GetDevice(controllers, s, remote, targetNumber++);
        }

        return devices;
    }

    //endregion
}
