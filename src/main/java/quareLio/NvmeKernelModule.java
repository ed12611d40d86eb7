/*
 * Loads an nvme-core kernel module from a fixed path and then the nvme driver through shell
 * commands. Any loaded copies are removed first so the load starts clean, and they are removed
 * again if the load fails.
 */
package quareLio;

import Common.AtolaLogger;
import Common.ShellHelper;

public class NvmeKernelModule {

    private static final String MODULE_DIR = "/home/atola/ds/modules/nvme-core.ko";
    private static final String Name = "nvme-core";

    static void Load() {
        Unload();

        if (LoadModule()) {
            AtolaLogger.Write("Successfully loaded module " + Name);
        } else {
            AtolaLogger.WriteError("Could not load kernel module " + Name);
            Unload();
        }
    }

    private static boolean LoadModule() {
        final int nvmeCore = ShellHelper.RunShellCommandFull("insmod " + MODULE_DIR).ExitCode();
        final int nvme = ShellHelper.RunShellCommandFull("modprobe nvme").ExitCode();

        // Both commands run regardless; a nonzero exit code from either counts as failure.
        return nvmeCore == 0 && nvme == 0;
    }

    private static void Unload() {
        ShellHelper.RunShellCommandFull("modprobe  -r nvme");
        ShellHelper.RunShellCommandFull("modprobe -r nvme-core");
        ShellHelper.RunShellCommandFull("rmmod " + MODULE_DIR);
    }
}
