package DalmeTix.System;

import DalmeTix.ATAController;

import Common.ShellHelper;

/**
 * Picks the board-specific recognizer once, at construction.
 */
public final class DeviceRecognizer
{
    private static final String PROC_CPU_INFO_COMMAND = "cat /proc/cpuinfo";
    
    private static final String DMIDECODE_COMMAND = "/usr/sbin/dmidecode -t baseboard";
    private static final String X11SCL_DEVBOARD_MOBO = "X11SCL";  
    private final BaseRecognizer recognizer;  

    public DeviceRecognizer()
    {
        String text = ShellHelper.RunShellCommand(DMIDECODE_COMMAND);
        
        // Any dmidecode output without "X11SCL", empty output included, selects X11SDVRecognizer.
        if (text.contains(X11SCL_DEVBOARD_MOBO))
        {
            recognizer = new DevboardX11SCLRecognizer();
            return;
        }
        
        recognizer = new X11SDVRecognizer();                
    }

    public ATAController[] Find()
    {
        return recognizer.FindDrives();
    }
    
	/**
	 * Adds the prefix for drive type.
	 * @param name Model number String of the selected drive.
	 * @return Model number with the prefix.
	 */
	public static String AddUnitTypeToName(String name)
	{
		return "Forensic " + name;
	}
}
