/*
 * Runs the device firmware as a console process. A static initializer loads and checks the version
 * string, then RunServer reads start, stop and exit commands from standard input and drives Start
 * and Stop. Start prepares working folders and the network, brings up the GPIO tasks, initializes
 * the unit core with a drives mediator and router, and starts the server; Stop shuts these down.
 * __IsStarted records which of the two ran last and gates the commands. __MainWriter is created by
 * RunServer and is the console writer Start and Stop print to, so RunServer must set it before
 * they run.
 */
package quareLio;

import DalmeTix.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Helper;
import Common.ShellHelper;

import Communication.NetworkHelper;
import Communication.Tcp.TcpCommunicationException;

import MeltaNix.DrivesMediator;
import MeltaNix.UnitCore;

import imageFiles.ewf.segment.EWFSegmentFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import server.Server;

public class DSEthernetApplication {

    private static String __Version;

    static {

        // The Version file is looked up next to the jar or class directory returned by
        // GetApplicationPath.
        String applicationPath = DSEthernetApplication.GetApplicationPath();
        File file = new File(applicationPath + "/" + "Version");
        if (!file.exists()) {
            String message = "Version file is not found!";
            AtolaLogger.WriteCritical(message);
            // The placeholder message contains no dots, so a missing file also ends in the
            // exception below, as does a read failure that leaves the field null.
            __Version = message;
        } else {
            try {
                FileReader reader = new FileReader(file);
                char[] buffer = new char[(int) file.length()];
                reader.read(buffer, 0, buffer.length);
                __Version = new String(buffer);
            } catch (IOException ex) {
                AtolaLogger.WriteCritical(ex);
            }
        }

        // The split counts dot-separated parts, so the string must contain exactly two dots.
        if (__Version == null || __Version.split("[.]").length != 3) {
            throw new UnsupportedOperationException("Version must contain 3 numbers!");
        }

        // The factory gets the version without its last part; for a value shaped x.y.z it receives
        // x.y.
        EWFSegmentFactory.Companion.setVERSION(__Version.substring(0,__Version.lastIndexOf(".")));
    }

    private static final String STOP_COMMAND = "stop";
    private static final String START_COMMAND = "start";
    private static final String EXIT_COMMAND = "exit";

    /**
     * Set by Start once the unit core has initialized and cleared by Stop; the command loop and
     * the final cleanup consult it.
     */
    private boolean __IsStarted;
    private BufferedWriter __MainWriter;

    /**
     * Console failures, including a writer not yet created, are swallowed so the message still
     * reaches the log.
     */
    private void WriteInfoMessage(String message) {
    	
    	try {
        	WriteToConsole(
        			__MainWriter,
        			message);
    	} catch (Throwable e) {
    		// console output may be unavailable; the message is still logged
    	}
    	
        AtolaLogger.WriteInfo(message);
    }

    /**
     * Flushes after every message so console output appears at once.
     */
    private void WriteToConsole(BufferedWriter mainWriter, String message) throws IOException {
        mainWriter.write(message + "\n");
        mainWriter.flush();
    }

    /**
     * Ensures the working folder exists, then either creates the temp folder or empties it, so
     * each Start begins with an empty temp folder.
     */
    private void ClearTempFolder() {

        File folder = new File(CommonConstants.WORKING_FOLDER);
        if (!folder.exists()) {
            folder.mkdir();
        }
        folder = new File(CommonConstants.TEMP_FOLDER);
        if (!folder.exists()) {
            folder.mkdir();
        } else {
            Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
        }
    }

    private void RunServer() throws IOException {

        String command = "";
        InputStreamReader inputReader = new InputStreamReader(System.in);
        BufferedReader bufferedReader = new BufferedReader(inputReader);
        OutputStreamWriter outputWriter = new OutputStreamWriter(System.out);
        __MainWriter = new BufferedWriter(outputWriter);
        __MainWriter.write("DiskSense ][, Firmware " + __Version + "\n");
        __MainWriter.write("Initializing DiskSense...\n");
        __MainWriter.flush();

        // A kernel module load failure is printed but does not stop startup.
        try {
            NvmeKernelModule.Load();
        } catch (Throwable e) {
            __MainWriter.write(e.getMessage());
            __MainWriter.flush();
        }

        try {
            Start();

            while (!command.equals(EXIT_COMMAND)) {

                command = bufferedReader.readLine();

                // readLine returns null at end of input. The loop then waits five seconds and
                // keeps running rather than exiting, and resetting command keeps the exit check
                // from seeing null.
                if (command == null) {
                    command = "";
                    Helper.ThreadSleep(5000L);
                    continue;
                }

                // A command that doesn't match the current state, such as start while already
                // started, is ignored.
                if (command.equals(START_COMMAND) && !__IsStarted) {
                    try {
                        Start();
                    } catch (TcpCommunicationException ex) {
                        AtolaLogger.WriteCritical(ex);
                        __MainWriter.write(ex.getMessage());
                    }
                } else if (command.equals(STOP_COMMAND) && __IsStarted) {
                    Stop();
                }
            }
        } catch (Throwable e) {
            __MainWriter.write(e.getMessage());
            AtolaLogger.WriteError(e);
        } finally {
            // Here a running unit is stopped, the streams are closed and the process exits with
            // status 0, including after an exception from the first Start.
            if (__IsStarted) {
                Stop();
            }
            __MainWriter.flush();
            bufferedReader.close();
            __MainWriter.close();
            System.exit(0);
        }
    }

    public void Start() throws TcpCommunicationException, IOException {

        // Temp folder and network setup come first, then the GPIO display and tasks, then the unit
        // core, which receives a router built on this application and the GPIO mediator.
        ClearTempFolder();
        DeleteUnmanagedEthFileIfExists();
        NetworkHelper.RecreateStaticConnection();
        GPIOMediator.Instance().DisplayClear();
        GPIOMediator.Instance().DisplayWriteText("Starting");

        WriteInfoMessage("Calibrating GPIO current meter...");
        GPIOMediator.Instance().CalibrateCurrentMeter();
        WriteInfoMessage("Launching main GPIO tasks...");
        GPIOMediator.Instance().StartMainTasks();

        WriteInfoMessage("DSEthernetRouter is initializing...");
        DSEthernetRouter dseRouter = new DSEthernetRouter(this, GPIOMediator.Instance());
        DrivesMediator drivesMediator = new DrivesMediator();
        UnitCore.Instance().Initialize(drivesMediator, dseRouter);

        WriteToConsole(__MainWriter,
                "Active network link: " + NetworkHelper.RefreshConnection() + ", " + NetworkHelper.FindUsedEthernetDevice());
        // An uninitialized unit core ends the process here, before __IsStarted is set.
        if (!UnitCore.Instance().IsInitialized()) {
            String message = "DiskSense has encountered an initialization error";
            AtolaLogger.WriteCritical(message);
            WriteToConsole(__MainWriter, message);
            System.exit(0);
        }

        // The flag is set before the controller check, so with no controllers Start throws while
        // marked started, and the cleanup in RunServer calls Stop.
        __IsStarted = true;

        if (UnitCore.Instance().ControllerCount() > 0) {
            WriteInfoMessage("DiskSense has started succesfully. Version: " + __Version);
            try {
                // A server start failure is only logged; Start still completes.
                Server.INSTANCE.Start(__Version);
            } catch (Throwable e) {
                AtolaLogger.Write("Self diagnose failed to start", e);
            }
        } else {
            String message = "DiskSense didn't find any SATA controllers.";
            AtolaLogger.WriteCritical(message);
            WriteToConsole(__MainWriter, message);
            throw new UnsupportedOperationException(message);
        }
    }

    private static void DeleteUnmanagedEthFileIfExists() {
        // remove "/etc/NetworkManager/conf.d/99-unmanaged-devices.conf" if it exists and restart NetworkManager

        File unmananedEthFile = new File("/etc/NetworkManager/conf.d/99-unmanaged-devices.conf");
        if (unmananedEthFile.exists()) {
            try {
                Helper.RemountRootRW();
                unmananedEthFile.delete();
            } catch (Throwable e) {
                AtolaLogger.WriteError(e);
            } finally {
                // The root filesystem is remounted read-only and NetworkManager restarted whether
                // or not the delete succeeded.
                Helper.RemountRootRO();
                ShellHelper.RunShellCommandFull("systemctl restart NetworkManager");
            }
        }
    }

    public void Stop() throws IOException {

        // The unit core is stopped only if it initialized; the server is stopped in either case.
        if (UnitCore.Instance().IsInitialized()) {
            UnitCore.Instance().Stop();
        }
        Server.INSTANCE.Stop();
        __IsStarted = false;

        String message = "DiskSense has been stopped.";
        AtolaLogger.WriteInfo(message);
        __MainWriter.write(message + "\n");
        __MainWriter.flush();
    }

    public static String GetVersion() {
        return __Version;
    }

    /**
     * Returns the directory holding the jar or class, with a trailing separator. A class loaded
     * from "file:/opt/ds/app.jar!/quareLio/DSEthernetApplication.class" yields "/opt/ds/".
     */
    public static String GetApplicationPath() {
        URL loc = DSEthernetApplication.class.getResource("DSEthernetApplication.class");
        try {
            String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
            if (pathString.startsWith("file:")) {
                pathString = pathString.substring("file:".length());
            }
            // Inside a jar, everything after the jar name is cut, so the separator search below
            // trims the jar file name. For a plain class file the path keeps its package folder,
            // so that folder is returned.
            int jarIndex = pathString.indexOf(".jar!");
            if (jarIndex > -1) {
                pathString = pathString.substring(0, jarIndex + ".jar".length());
            }
            String sep = System.getProperty("file.separator");
            int pathSepIndex = pathString.lastIndexOf(sep);
            if (pathSepIndex > -1) {
                pathString = pathString.substring(0, pathSepIndex + sep.length());
            }
            return pathString;
        } catch (UnsupportedEncodingException e) {
            AtolaLogger.WriteError(e);
        }
        // An empty string is returned only when UTF-8 decoding is reported unsupported.
        return "";
    }

    public static void main(String[] args) throws IOException {
        // Control passes to RunServer, whose cleanup ends the process through System.exit.
        DSEthernetApplication application = new DSEthernetApplication();
        application.RunServer();
    }
}
