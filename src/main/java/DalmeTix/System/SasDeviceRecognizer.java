/*
 * Reads Linux sysfs to build one SAS controller, and offers static lookups that turn a SAS channel
 * into its SCSI device folder, disk id, sd letters and sector count. FindDrives calls
 * CreateMvSasController, which takes the first entry under /sys/class/sas_host, parses its number
 * as the controller id and gives the controller one channel. The static helpers find the channel's
 * disk through /sys/class/scsi_device entries whose names start with that controller id.
 * SectorCount512FromSysFs needs the disk's device letters to be set already, as GetDiskLetters
 * yields them.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasController;
import DalmeTix.Sas.SasDisk;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;

public class SasDeviceRecognizer implements IRecognizer {

    public static final String PHY_PATH = "/sys/class/sas_phy";
    public static final String PHY_PATTERN = "phy-%d:";
    public static final String END_DEVICE_PATH = "/sys/class/sas_device/end_device-%d:%d/device";
    public static final String END_DEVICE_TARGET = "target%d:0:";
    private static final String SAS_HOST_PATH = "/sys/class/sas_host";
    private static final String SCSI_DEVICE_PATH = "/sys/class/scsi_device/";

    /**
     * Each call adds one more channel to the controller's Channels list; the channel is built with
     * a back reference to that controller.
     */
    private void CreateSasChannel(SasController controller) {
        SasChannel channel = new SasChannel(controller);
        controller.Channels().add(channel);
    }

    /**
     * Any failure is logged and yields null. Only the first host entry is used, so with several
     * SAS hosts only one becomes a controller.
     */
    private SasController CreateMvSasController() {
        String errMessage = null;

        SasController result = null;

        File hostDir = new File(SAS_HOST_PATH);

        if (!hostDir.exists()) {
            errMessage = "Path doesn't exist: " + SAS_HOST_PATH;
        } else if (!hostDir.isDirectory()) {
            errMessage = "Path is not a directory: " + SAS_HOST_PATH;
        } else {
            String[] hostFiles = Helper.GetFiles(hostDir, "");

            if (hostFiles == null || hostFiles.length == 0) {
                errMessage = "Controller device file is not found at: " + SAS_HOST_PATH;
            } else {

                // host folder names look like "hostN", N is the controller id
                String controllerFile = hostFiles[0];
                // For example, "host3" becomes id 3. A name that is not numeric once "host" is
                // removed throws NumberFormatException, and this method does not catch it.
                int hostId = new Integer(controllerFile.replaceAll("host", ""));

                result = new SasController(hostId);


                CreateSasChannel(result);
            }
        }

        if (errMessage != null) {
            AtolaLogger.Write(errMessage);
            return null;
        }

        return result;
    }

    @Override
    public ATAController[] FindDrives() {
        // A null from creation is passed on as null, not as an empty array.
        SasController controller = CreateMvSasController();
        if (controller == null) {
            return null;
        }
        return new ATAController[]{controller};
    }

    public static File GetScsiBlockDeviceFolder(SasChannel channel) {
        SasController controller = (SasController) channel.Controller();

        // For controller id 3 the filter is "3:0:", which picks entries such as "3:0:5:0".
        String[] files = Helper.GetFiles(new File(SCSI_DEVICE_PATH), controller.SystemId() + ":0:");

        // Exactly one match is required; zero or several matches give null, so a controller with
        // more than one disk is not resolved.
        if (files.length != 1) {
            return null;
        }

        String folderPath = SCSI_DEVICE_PATH + files[0];

        File deviceFolder = new File(folderPath);

        if (!deviceFolder.exists()) {
            return null;
        }

        File result = new File(deviceFolder.getAbsolutePath() + "/device/block");

        if (!result.exists()) {
            return null;
        }

        return result;
    }

    public static int GetScsiDiskId(SasChannel channel) {
        SasController controller = (SasController) channel.Controller();

        String[] files = Helper.GetFiles(new File(SCSI_DEVICE_PATH), controller.SystemId() + ":0:");

        if (files.length != 1) {
            return -1;
        }

        try {
            // "3:0:5:0" splits into [3, 0, 5, 0], and index 2 gives disk id 5.
            return new Integer(files[0].split(":")[2]);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
        }

        // The result is 0 after a logged parse failure and -1 when the match count is wrong.
        return 0;
    }

    public static String GetDiskLetters(SasChannel channel) {
        File diskFolder = GetScsiBlockDeviceFolder(channel);

        if (diskFolder == null) {
            return "";
        }

        // For "sdb" the result is "b", and for "sdaa" it is "aa".
        String sdName = Helper.GetFirstFile(diskFolder, "sd");

        if (sdName == null || !sdName.startsWith("sd")) {
            return "";
        }

        return sdName.substring(2);
    }

    /**
     * The result is the sysfs size value, or -1 when the folder or file is missing or the read or
     * parse fails. Read errors are logged as warnings and parse errors as errors.
     */
    public static long SectorCount512FromSysFs(SasDisk disk) {
        File deviceFolder = GetScsiBlockDeviceFolder(disk.SasChannel());

        if (deviceFolder != null) {
            // With letters "b" this reads <block folder>/sdb/size.
            File sizeFile = new File(
                    String.format("%s/sd%s/size",
                            deviceFolder.getAbsoluteFile(), disk.DeviceLetters()));
            if (sizeFile.exists()) {
                try {
                    String text = Helper.ReadTextFile(sizeFile).trim();

                    return Long.valueOf(text);
                } catch (IOException ex) {
                    AtolaLogger.WriteWarning(ex);
                } catch (NumberFormatException t) {
                    AtolaLogger.WriteError(t);
                }
            }
        }

        return -1;
    }
}
