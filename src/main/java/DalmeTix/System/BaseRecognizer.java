/*
 * Shared probing logic for board-specific recognizers: helpers that run lspci and lsusb with a
 * fallback path, helpers that read host numbers from sysfs, and helpers that build controllers.
 * The default FindDrives runs lspci -v and hands the whole text to CreateControllers, which
 * subclasses either override or drive through the abstract CreateController hook. The base
 * CreateControllers adds a SATA controller when the target SATA phrase appears, then an IDE bridge
 * controller. The sysfs path constants are package-visible, so sibling recognizers reuse them.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeController;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Helper;
import Common.ShellHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseRecognizer implements IRecognizer
{   
    /**
     * Both lspci forms pass -v, so each device block includes the "Memory at" lines that
     * controller setup parses.
     */
    protected static final String LSPCI_COMMAND = "lspci -v";
    protected static final String LSPCI_COMMAND_FROM_SBIN = "/sbin/lspci -v";
    protected static final String LSUSB_COMMAND = "lsusb";
    protected static final String LSUSB_COMMAND_FROM_SBIN = "/usr/sbin/lsusb";
    protected static final String IO_PORTS_PHRAZE = "I/O ports at";
    protected static final String BASE_DEVICE_DIRECTORY = "/sys/devices/pci0000:00";
    protected static final String SLOT_DIRECTORY_PREFIX = "0000:";
    protected static final String HOST_WORD = "host";
    protected static final int ALT_PORT_OFFSET = 2;
    protected static final String TARGET_SATA_CONTROLLER_PHRAZE = "17.0 SATA";
    protected static final String SOURCE_SATA_CONTROLLER_PHRAZE = "11.5 SATA";
    protected static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
    protected static final String SIZE_PATTERN = "[size=";
    protected static final int IDE_PRIMARY_BASE_PORT = 496;
    protected static final int IDE_PRIMARY_ALT_PORT = 1014;
    protected static final int IDE_SECONDARY_BASE_PORT = 368;
    protected static final int IDE_SECONDARY_ALT_PORT = 886;


    protected static final String UNAME_LINUX_COMMAND = "uname -a";
    /**
     * Holds PCI device folders named domain:bus:slot.function; the two format paths take one such
     * folder name in place of %s.
     */
    static final String PATH_TO_PCI_DEVICES = "/sys/bus/pci/devices";
    static final String PATH_TO_RESOURCE_FILE = "/sys/bus/pci/devices/%s/resource";
    static final String PATH_TO_CLASS_FILE = "/sys/bus/pci/devices/%s/class";

    
    /**
     * Optional second-stage recognizer that a subclass constructor may assign; it stays null here
     * otherwise.
     */
    protected IRecognizer extensionRecogniser;
    
    protected boolean IsIdeBridgePresent(String lsUsbOutput)
    {
        // Formats the two IDs as lowercase hex joined by a colon with %x, the way lsusb prints
        // vendor:product pairs.
        return lsUsbOutput.contains(String.format("%x:%x", 42778, 26672));
    }

    protected IDEBridgeController CreateIDEBridgeController()
    {
        IDEBridgeController result = new IDEBridgeController();
        IDEBridgeChannel channel = new IDEBridgeChannel(result);
        result.Channels().add(channel);
        AtolaLogger.WriteInfo("IDE Bridge device channel is found"); 
        return result;
    }

    /**
     * Builds the controller for the lspci block named by controllerPhraze; a null return is
     * skipped by the base CreateControllers.
     */
    protected abstract HDDController CreateController(String controllerPhraze,
            String deviceInfo, PortCommutation portCommutation);

    /**
     * Recognizes device identifiers for all channels of the controller.
     *
     * @param slotName Addressess of the required PCI device.
     * @return Array of device identifitesr.
     */
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        // Example: slotName "17.0" gives /sys/devices/pci0000:00/0000:17.0.
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);
        
        String[] children = file.list();
        ArrayList<Integer> deviceIdList = new ArrayList<>();
        String childFile;
        // A missing or unreadable folder makes list() return null; the loop then runs over nothing
        // and an empty array is returned.
        for (String child : (children != null) ? children : new String[0])
        {
            childFile = child;
            
            if (childFile.startsWith(HOST_WORD))
            {
                // A child named host3 yields "3"; a name like hostX fails to parse and is skipped.
                childFile = childFile.substring(HOST_WORD.length());

                try
                {
                    int deviceId = Integer.parseInt(childFile);
                    deviceIdList.add(deviceId);
                }
                catch (NumberFormatException ex)
                {//do nothing
                }
            }
        }

        Integer[] deviceIds = Helper.ConvertToArray(deviceIdList, Integer.class);
        // Host numbers come out ascending, so host3 and host1 give [1, 3].
        Arrays.sort(deviceIds);
        return deviceIds;
    }    
    
    public static String RunLsPciCommand()
    {
        // The /sbin path is tried first; an empty stdout, as when the binary is not there,
        // triggers a retry through PATH.
        String result = ShellHelper.RunShellCommandStdOut(LSPCI_COMMAND_FROM_SBIN);
        if (result.isEmpty())
            result = ShellHelper.RunShellCommandStdOut(LSPCI_COMMAND);
        return result;
    }
    
    /**
     * Package-private variant that appends params, such as "-s 03:00" from AppleSSDRecognizer, to
     * both attempts.
     */
    static String RunLsPciCommand(String params)
    {
        String result = ShellHelper.RunShellCommandStdOut(LSPCI_COMMAND_FROM_SBIN + " " + params);
        if (result.isEmpty())
            result = ShellHelper.RunShellCommandStdOut(LSPCI_COMMAND + " " + params);
        return result;
    }

    protected String RunLsUsbCommand()
    {
        // The order is reversed relative to lspci: the bare command is tried first, then the
        // /usr/sbin path.
        String result = ShellHelper.RunShellCommandStdOut(BaseRecognizer.LSUSB_COMMAND);
        if (result.isEmpty())
            result = ShellHelper.RunShellCommandStdOut(LSUSB_COMMAND_FROM_SBIN);
        return result;
    }
    
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<>();
        HDDController controller = null;
        IDEBridgeController ideController;
            
        // Only the target SATA phrase is checked here; when it is absent, controller stays null
        // and no SATA entry is added.
        if (deviceInfo.contains(TARGET_SATA_CONTROLLER_PHRAZE))
            controller = CreateController(TARGET_SATA_CONTROLLER_PHRAZE,
                    deviceInfo, PortCommutation.SATA);
        
        if (controller != null)
            list.add(controller);
        

        // The IDE bridge controller is appended after any SATA controller, so it is always the
        // last element of the result.
        ideController = CreateIDEBridgeController();
        list.add(ideController);

        ATAController[] result = new ATAController[list.size()];
        list.toArray(result); 
        return result;
    }

    /**
     * Walks left from the given index to the preceding newline and returns the text from the start
     * of that line onward. Example: "x\n00:17.0 SATA" with index 5 stops at the newline at 1 and
     * returns "00:17.0 SATA".
     */
    protected String TakeSubstringStartingFromId(String deviceInfo, int controllerPhrazeIndex)
    {
        char ch = deviceInfo.charAt(controllerPhrazeIndex);
        int index = controllerPhrazeIndex;
        char newLineChar = CommonConstants.NEW_LINE.charAt(0);
        while(ch != newLineChar && index >= 0)
        {
            index--;
            // Reaching the start of the text ends the search
            ch = index >= 0 ? deviceInfo.charAt(index) : newLineChar;
        }
        // If the starting character is itself a newline the loop does not run, and the text after
        // it is returned; with no newline before it, index ends at -1 and the whole string is
        // returned.
        return deviceInfo.substring(index + 1);
    }

    @Override
    public ATAController[] FindDrives()
    {        
        ATAController[] result;
        String commandResult = BaseRecognizer.RunLsPciCommand();
        // With no lspci output there is nothing to probe, so an empty array rather than null is
        // returned.
        if (commandResult.equals(""))
            return new ATAController[0];
        result = new ATAController[0];
        try
        {
            // If CreateControllers throws, the error is logged and the empty array set just above
            // is returned.
            result = CreateControllers(commandResult);
        }
        catch (ATADeviceException ex)
        {
            AtolaLogger.WriteError("LinuxRecognizer.CreateControllers: " + ex.toString());
        }
        return result;
    }
    
}
