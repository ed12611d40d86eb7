/*
 * Finds a Thunderbolt-attached disk through Linux sysfs. It first keeps the PCI devices, outside
 * bus 00, whose class file contains the Thunderbolt class constant. From each of these it walks
 * fw-prefixed folders, then the first host and the first target, down to SCSI device folders that
 * have a block subfolder. FindDrives only checks that such a PCI device exists, then builds one
 * controller with one channel. GetDiskLetters, GetDevicePath and GetHost each rescan sysfs from
 * the PCI list and keep nothing between calls, so every call reflects the current sysfs state.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.Thunderbolt.ThunderboltChannel;
import DalmeTix.Thunderbolt.ThunderboltController;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ThunderboltRecognizer implements IRecognizer {
    private static final String THUNDERBOLT_EXTENSION_CLASS = "0x0c0010";
    private static final String FIRE_WIRE_FOLDER_PREFIX = "fw";

    /**
     * The check is a substring match, so a trailing newline in the class file does not stop it
     * from matching.
     */
    private static boolean CheckClass(String classText) {
        return classText.contains(THUNDERBOLT_EXTENSION_CLASS);
    }

    /**
     * This walks two levels. For each fw-prefixed entry under basePath, it collects the
     * fw-prefixed entries inside that entry as full paths.
     */
    private static String[] GetThunderboltPaths(String basePath) {
        ArrayList<String> paths = new ArrayList<>();
        for (String file : Helper.GetFiles(new File(basePath), FIRE_WIRE_FOLDER_PREFIX)) {
            String currentThunderboltPath = basePath + "/" + file;
            for (String folderName : Helper.GetFiles(new File(currentThunderboltPath), FIRE_WIRE_FOLDER_PREFIX)) {
                if (folderName != null) {
                    paths.add(currentThunderboltPath + "/" + folderName);
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    private static String[] GetBaseExtensionDirectories() {
        try {
            String[] files = Helper.GetFiles(new File("/sys/bus/pci/devices"), "");
            ArrayList<String> result = new ArrayList<>();
            for (String f : files) {
                // PCI folder names look like "0000:BB:DD.F", skip bus 00
                String bus = f.substring(5, 7);
                if (!bus.equals("00")) {
                    // If any class file cannot be read, the whole scan is abandoned; the error is
                    // logged and an empty array is returned.
                    String classText = Helper.ReadTextFile(new File(
                            String.format("/sys/bus/pci/devices/%s/class", f)));
                    if (CheckClass(classText))
                        result.add(f);
                }
            }
            return result.toArray(new String[0]);
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            return new String[0];
        }
    }

    /**
     * Only the first host and the first target under each fw path are followed. Entries under the
     * target that pass the ":" filter count as devices only if they have a block subfolder.
     */
    private static String[] GetExtensionDevicePaths(String extensionDirectory) {
        ArrayList<String> result = new ArrayList<>();
        for (String basePath : DalmeTix.System.ThunderboltRecognizer.GetThunderboltPaths(DalmeTix.System.ExtensionRecognizer.GetBasePath(extensionDirectory))) {
            String host = Helper.GetFirstFile(new File(basePath), "host");

            if (host != null) {
                String hostPath = basePath + "/" + host;
                String target = Helper.GetFirstFile(new File(hostPath), "target");

                if (target != null) {
                    String targetPath = hostPath + "/" + target;

                    File targetDir = new File(targetPath);
                    String[] diskDirs = Helper.GetFiles(targetDir, ":");

                    if (diskDirs != null) {
                        for (String dir : diskDirs) {
                            String devicePath = targetPath + "/" + dir;
                            File blockDir = new File(devicePath + "/block");
                            if (blockDir.exists()) {
                                result.add(devicePath);
                            }
                        }
                    }

                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Returns the full name, such as "sdc", of the first sd entry whose size file exists and does
     * not read "0". A read error is logged and yields null.
     */
    private static String GetExtensionDeviceLetters(String devicePath) {
        String blockPath = devicePath + "/block";
        File blockDirectory = new File(blockPath);

        try {
            if (blockDirectory.exists()) {
                for (String fileName : Helper.GetFiles(blockDirectory, "sd")) {
                    //get default device size
                    File deviceSizeFile = new File(blockPath + "/" + fileName + "/size");
                    if (deviceSizeFile.exists() && !Helper.ReadTextFile(deviceSizeFile).trim().equals("0")) {
                        return fileName;
                    }
                }
            }
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }

        return null;
    }

    /**
     * The match is exact on the part after "sd": letters "c" match "sdc" but not "sdca". For "sdc"
     * the result is <devicePath>/block/sdc.
     */
    private static String GetFullPath(String devicePath, String letters) {
        String blockPath = devicePath + "/block";
        File blockDirectory = new File(blockPath);

        if (blockDirectory.exists()) {

            for (String fileName : Helper.GetFiles(blockDirectory, "sd")) {

                if (fileName.substring(2).equals(letters)) {
                    return blockPath + "/" + fileName;
                }

            }
        }
        return null;
    }

    /**
     * Walks the same path as GetExtensionDevicePaths, but returns the name of the host folder,
     * such as "host7", for the first device whose block folder holds the given letters.
     */
    private static String GetHostFolder(String extensionDirectory, String letters) {
        for (String basePath : DalmeTix.System.ThunderboltRecognizer.GetThunderboltPaths(DalmeTix.System.ExtensionRecognizer.GetBasePath(extensionDirectory))) {
            String host = Helper.GetFirstFile(new File(basePath), "host");

            if (host != null) {
                String hostPath = basePath + "/" + host;
                String target = Helper.GetFirstFile(new File(hostPath), "target");

                if (target != null) {
                    String targetPath = hostPath + "/" + target;

                    File targetDir = new File(targetPath);
                    String[] diskDirs = Helper.GetFiles(targetDir, ":");

                    if (diskDirs != null) {
                        for (String dir : diskDirs) {
                            String devicePath = targetPath + "/" + dir;
                            File blockDir = new File(devicePath + "/block");
                            if (blockDir.exists()) {
                                if (GetFullPath(devicePath, letters) != null) {
                                    return host;
                                }
                            }
                        }
                    }

                }
            }

        }
        return null;
    }

    /**
     * Returns the first match across all PCI devices and all of their device folders, or null if
     * there is none.
     */
    public static String GetDevicePath(String letters) {
        for (String baseDirectory : DalmeTix.System.ThunderboltRecognizer.GetBaseExtensionDirectories()) {
            for (String devicePath : DalmeTix.System.ThunderboltRecognizer.GetExtensionDevicePaths(baseDirectory)) {
                String fullDevicePath = DalmeTix.System.ThunderboltRecognizer.GetFullPath(devicePath, letters);
                if (fullDevicePath != null) {
                    return fullDevicePath;
                }
            }
        }
        return null;
    }

    /**
     * Only the letters of the first disk with a nonzero size are returned, so with several
     * Thunderbolt disks the later ones are not reported.
     */
    public static String GetDiskLetters() {

        for (String baseDirectory : DalmeTix.System.ThunderboltRecognizer.GetBaseExtensionDirectories()) {
            for (String devicePath : DalmeTix.System.ThunderboltRecognizer.GetExtensionDevicePaths(baseDirectory)) {

                String sdName = DalmeTix.System.ThunderboltRecognizer.GetExtensionDeviceLetters(devicePath);
                if (sdName != null) {
                    return sdName.substring(2);
                }
            }
        }
        return null;
    }

    /**
     * This checks only that a matching PCI device exists; no disk needs to be attached.
     */
    public static boolean CheckHardware() {
        return DalmeTix.System.ThunderboltRecognizer.GetBaseExtensionDirectories().length > 0;
    }

    /**
     * "host7" gives 7. The result is -1 when no host holds the letters or when parsing fails, and
     * a parse failure is logged as a warning.
     */
    public static int GetHost(String deviceLetters) {
        try {
            for (String baseDirectory : DalmeTix.System.ThunderboltRecognizer.GetBaseExtensionDirectories()) {
                String host = DalmeTix.System.ThunderboltRecognizer.GetHostFolder(baseDirectory, deviceLetters);
                if (host != null) {
                    return new Integer(host.substring("host".length()));
                }
            }
        } catch (Exception e) {
            AtolaLogger.WriteWarning(e);
        }
        return -1;
    }

    @Override
    public ATAController[] FindDrives() {
        // Without the hardware the result is null. Otherwise the controller always gets exactly
        // one channel, however many disks are attached.
        if (!CheckHardware()) {
            return null;
        }
        ThunderboltController controller = new ThunderboltController();
        ThunderboltChannel channel = new ThunderboltChannel(controller);
        controller.Channels().add(channel);
        return new ATAController[]{controller};
    }

}
