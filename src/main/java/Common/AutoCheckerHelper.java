package Common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the production auto-checker's question about the external PCI Express slot (SLOT7):
 * the negotiated link width and PCIe generation, read from "dmidecode -t slot" (the slot's bus
 * address) and from the "LnkSta:" line of "lspci -vv" for that address.
 */
public final class AutoCheckerHelper
{
    private static final String SLOTS_COMMAND = "dmidecode -t slot";
    private static final String EXT_SLOT_NAME = "SLOT7";
    private static final String BUS_ADDRESS_LABEL = "Bus Address:";
    private static final String LINK_STATUS_LABEL = "LnkSta:";

    private static final Pattern SPEED_PATTERN = Pattern.compile("Speed ([0-9.]+)GT/s");
    private static final Pattern WIDTH_PATTERN = Pattern.compile("Width x([0-9]+)");

    private AutoCheckerHelper()
    {
    }

    /**
     * Returns { width, generation }; "LnkSta: Speed 8GT/s, Width x4" gives { 4, 3 }. A value that
     * cannot be found is 0, as is the generation of a speed other than 2.5, 5, 8 or 16 GT/s.
     */
    public static int[] GetWidthAndGen()
    {
        int[] result = new int[] { 0, 0 };

        ShellResult slots = ShellHelper.RunShellCommandFull(SLOTS_COMMAND);
        int slotIndex = slots.StdOut().lastIndexOf(EXT_SLOT_NAME);

        if (slots.ExitCode() != 0 || slotIndex < 0)
        {
            AtolaLogger.WriteWarning("AutoCheckerHelper: " + EXT_SLOT_NAME + " is not reported by dmidecode");
            return result;
        }

        String slotText = slots.StdOut().substring(slotIndex);
        int addressIndex = slotText.indexOf(BUS_ADDRESS_LABEL);

        if (addressIndex < 0)
        {
            return result;
        }

        String busAddress = slotText.substring(addressIndex + BUS_ADDRESS_LABEL.length()).trim().split("\\s+")[0];

        ShellResult link = ShellHelper.RunShellCommandFull("lspci -vv -s " + busAddress);
        int statusIndex = link.StdOut().indexOf(LINK_STATUS_LABEL);

        if (link.ExitCode() != 0 || statusIndex < 0)
        {
            return result;
        }

        String status = link.StdOut().substring(statusIndex);

        Matcher width = WIDTH_PATTERN.matcher(status);
        if (width.find())
        {
            result[0] = Integer.parseInt(width.group(1));
        }

        Matcher speed = SPEED_PATTERN.matcher(status);
        if (speed.find())
        {
            result[1] = SpeedToGeneration(speed.group(1));
        }

        return result;
    }

    private static int SpeedToGeneration(String speed)
    {
        switch (speed)
        {
            case "2.5":
                return 1;
            case "5":
            case "5.0":
                return 2;
            case "8":
            case "8.0":
                return 3;
            case "16":
            case "16.0":
                return 4;
            default:
                return 0;
        }
    }
}
