/*
 * Runs a fixed set of extension recognizers and returns the first non-empty controller list, or
 * null when none finds anything; GetBasePath builds sysfs PCI device paths for them.
 */
package DalmeTix.System;

import DalmeTix.ATAController;

import drives.nvme.NvmeRecognizer;

public class ExtensionRecognizer implements IRecognizer
{
    
    /**
     * Order matters: Apple SSD is tried first and NVMe last, and later recognizers never run once
     * one succeeds.
     */
    private final IRecognizer[] recognizers = new IRecognizer[]{
        new AppleSSDRecognizer(),
        new SasDeviceRecognizer(),
        new ThunderboltRecognizer(),
        new NvmeRecognizer()
    };
    
    
    static String GetBasePath(String deviceFolder)
    {
        return BaseRecognizer.PATH_TO_PCI_DEVICES + "/" + deviceFolder;
    }
    
    @Override
    public ATAController[] FindDrives()
    {
        for (IRecognizer recognizer : recognizers)
        {
            ATAController[] foundedControllers = recognizer.FindDrives();            
            if (foundedControllers != null && foundedControllers.length > 0)
                return foundedControllers;
        }
        return null;
    }
    
}
