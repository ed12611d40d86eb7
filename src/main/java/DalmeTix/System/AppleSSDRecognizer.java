/*
 * Detects one extension drive behind a PCI storage device and builds a PciExpressController for
 * it. FindDrives first scans the sysfs PCI device folders that are off bus 00 and whose class file
 * matches PCI_DEVICE_CLASS. It follows ata*, host* and target* folders down to the first SCSI
 * device with an sd block node, and records that drive's letters, the device's sysfs folder and
 * its bus:slot text. The bus:slot text is kept in pciControllerPhraze and must be set before
 * CreateController runs, because CreateController passes it to lspci -s to read the controller's
 * memory base address.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.PciExpress.PciExpressChannel;
import DalmeTix.PciExpress.PciExpressController;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;

public class AppleSSDRecognizer implements IRecognizer
{
    
    /**
     * Matched with contains() against the text of each device's sysfs class file.
     */
    private final static String PCI_DEVICE_CLASS = "0x0106";
    
    /**
     * Bus and slot text such as "03:00", cut from the matched folder name;
     * GetExtensionDeviceLetters writes it, and CreateController and GetControllerAddressFromSysfs
     * read it.
     */
    private String pciControllerPhraze;

    public AppleSSDRecognizer() {}
    
    @Override
    public ATAController[] FindDrives()
    {
        String[] diskLettersAndPath = GetExtensionDeviceLetters();        
        // Index 0 holds the drive letters and index 1 the device's sysfs folder; both stay null
        // when no drive is found.
        if ((diskLettersAndPath[0] == null) || diskLettersAndPath[0].isEmpty())
            return null;
        
        // Must follow GetExtensionDeviceLetters, which sets the bus:slot text used to query lspci;
        // if the output has no memory address, there is no controller.
        PciExpressController controller = CreateController();
        if (controller == null)
            return null;
        
        // The recognized drive becomes the controller's single channel, and the returned array
        // holds just this controller.
        PciExpressChannel channel = new PciExpressChannel(controller, diskLettersAndPath[0], diskLettersAndPath[1]);
        controller.Channels().add(channel);
        
        return new ATAController[]{controller};
    }
    
    private String[] GetExtensionDeviceLetters()
    {
        String[] files = Helper.GetFiles(new File(BaseRecognizer.PATH_TO_PCI_DEVICES), "");
        String[] result = new String[2];
        try
        {
            for(String f: files)
            {
                // Folder names look like 0000:03:00.0, so characters 5 and 6 are the bus number;
                // devices on bus 00 are skipped.
                String bus = f.substring(5, 7);
                if (bus.equals("00"))
                    continue;

                String classText = Helper.ReadTextFile(new File(String.format(BaseRecognizer.PATH_TO_CLASS_FILE, f)));
                if (classText.contains(PCI_DEVICE_CLASS))
                {
                    String basePath = ExtensionRecognizer.GetBasePath(f);                    
                    String hostPath = GetPciHostPath(basePath);
                    
                    if (hostPath.isEmpty())
                        return result;
                    
                    String target = Helper.GetFirstFile(new File(hostPath), "target");
                    if (target == null)
                        return result;
                    
                    hostPath += "/" + target;
                    File targetDir = new File(hostPath);                    
                    String[] diskDirs = Helper.GetFiles(targetDir, ":");
                    if (diskDirs == null)
                        return result;
                    
                    for (String dir: diskDirs)
                    {
                        String blockPath = hostPath + "/" + dir + "/block";
                        File blockDir = new File(blockPath);
                        if (!blockDir.exists())
                        {
                            continue;
                        }        
                        String sdName = Helper.GetFirstFile(blockDir, "sd");
                        if ((sdName != null) && (sdName.startsWith("sd")))
                        {
                            // Drops the "sd" prefix, so sdb gives "b", and captures "03:00" from
                            // 0000:03:00.0 for the later lspci -s query.
                            result[0] = sdName.substring(2);
                            result[1] = basePath;
                            pciControllerPhraze = f.substring(5, 10);
                            return result;                    
                        }
                    }
                }                
            }
            
            return result;            
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
            return result;
        }
    }   

    
    /**
     * Descends from the device folder into its first ata* child, then that child's first host*
     * child; an empty string signals that either one is missing.
     */
    private static String GetPciHostPath(String pathToDeviceFolder)
    {
        String curPath = pathToDeviceFolder;
        
        // Find ata
        String ata = Helper.GetFirstFile(new File(curPath), "ata");
        if (ata == null)
            return "";
        
        curPath += "/" + ata;
        String host = Helper.GetFirstFile(new File(curPath), "host");
        if (host == null)
            return "";
        
        curPath += "/" + host;
        
        return curPath;
    }

    /**
     * Returns the SCSI host number taken from the first target* folder name, or -1 if the host
     * path, the target folder or a colon is missing.
     */
    public static int GetDeviceId(String pathToDeviceFolder)
    {
        String hostPath = GetPciHostPath(pathToDeviceFolder);
        if (hostPath.isEmpty())
            return -1;
        
        String target = Helper.GetFirstFile(new File(hostPath), "target");
        if (target == null)
            return -1;
        
        int index = target.indexOf(':');
        if (index <= 0)
            return -1;
        
        // Example: target4:0:0 gives the text between "target" and the first colon, "4", hence 4.
        target = target.substring("target".length(), index);
        return Integer.valueOf(target);
    }
    
    /**
     * Parses exactly eight hex characters after "Memory at ", so "Memory at a0000000 (64-bit..."
     * gives 0xa0000000; returns null when the phrase is absent.
     */
    private PciExpressController CreateController()
    {
        String deviceInfo = BaseRecognizer.RunLsPciCommand("-s " + pciControllerPhraze);
        int memoryAt = deviceInfo.indexOf("Memory at");
        if (memoryAt == -1)
            return null;
        int memStartIndex = memoryAt + "Memory at".length() + 1;
        String resultString = deviceInfo.substring(memStartIndex, memStartIndex + 8);
        long baseAddress = Long.parseLong(resultString, 16);
        return new PciExpressController(baseAddress);
    }
    
    /**
     * Finds the folder whose bus:slot text equals pciControllerPhraze, reads its sysfs resource
     * file and parses the 16th whitespace-separated token as hex. Returns -1 if no folder matches
     * or the file has fewer than 16 tokens.
     */
    private long GetControllerAddressFromSysfs()
    {
        String[] files = Helper.GetFiles(new File(BaseRecognizer.PATH_TO_PCI_DEVICES), "");
        long result = -1;
        try
        {
            for (String f : files)
            {
                String bus = f.substring(5, 10);
                if (bus.equals(pciControllerPhraze))
                {                    
                    String resource = Helper.ReadTextFile(new File(String.format(BaseRecognizer.PATH_TO_RESOURCE_FILE, f)));
                    String[] res = resource.split("\\s");
                    if (res.length >= 16)
                    {
                        String address = res[15];
                        // Only the last 16 characters are kept, which drops a leading 0x.
                        address = address.substring(address.length() - 16, address.length());
                        result = Long.parseLong(address, 16);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
        return result;        
    }
    
}
