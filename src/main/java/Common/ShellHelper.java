/*
 * Runs external commands and gathers the exit code and output text into a ShellResult. A command
 * goes either through bash -c, which lets the shell parse the string, or through Runtime.exec with
 * a runner program put in front of it. Standard error is drained on a second thread while standard
 * output is read on the calling thread, so a full pipe on one stream cannot stall the other, and
 * waitFor is only called once both streams end. Start and read failures are logged, and the
 * default-constructed ShellResult is returned instead.
 */
package Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellHelper {
    private static Process GetShellProcess(String command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();
        // bash receives the whole command as one argument, so pipes, redirects and quoting work as
        // they would in a terminal.
        builder.command("/bin/bash", "-c", command);
        return builder.start();
    }

    /**
     * Reads to end of stream and ends every line, empty or not, with CommonConstants.NEW_LINE, so
     * line endings such as CRLF come out in one form and the text ends with a separator.
     */
    private static String ExhaustStream(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line; (line = reader.readLine()) != null;) {
            if (line.equals("")) {
                sb.append(CommonConstants.NEW_LINE);
            }
            else {
                sb.append(line).append(CommonConstants.NEW_LINE);
            }
        }

        return sb.toString();
    }

    private static ShellResult SetShellResultStringOutputs(Process process, ShellResult res) throws IOException, InterruptedException {
        try (BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
             BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            // One-element arrays let the lambda hand back its text or its IOException, since
            // captured locals must be effectively final.
            final String[] stdErrHolder = new String[1];
            final IOException[] stdErrFailure = new IOException[1];
            Thread stdErrThread = new Thread(() -> {
                try {
                    stdErrHolder[0] = ExhaustStream(stdErrReader);
                }
                catch (IOException ex) {
                    stdErrFailure[0] = ex;
                }
            });
            stdErrThread.start();
            String stdOut = ExhaustStream(stdOutReader);
            // The join ensures the stderr text is complete and visible to this thread before it is
            // used.
            stdErrThread.join();
            // A failure while reading stderr is rethrown here on the calling thread.
            if (stdErrFailure[0] != null) {
                throw stdErrFailure[0];
            }
            String stdErr = stdErrHolder[0];
            // Output is all of stdout followed by all of stderr, not interleaved by time.
            return res.clone(
                    process.waitFor(),
                    stdOut + stdErr,
                    stdOut,
                    stdErr
            );
        }
    }

    /**
     * Logs the command and exit code, then the combined output, as two separate entries.
     */
    static public ShellResult RunShellCommandFullWithLog(String command) {
        ShellResult res = RunShellCommandFull(command);
        AtolaLogger.Write(String.format("command: \"%s\", exit code: %d", command, res.ExitCode()));
        AtolaLogger.Write(res.Output());
        return res;
    }

    static public ShellResult RunShellCommandFull(String command) {
        if (command == null || command.length() == 0){
            throw new IllegalArgumentException("command");
        }

        ShellResult result = new ShellResult();

        try {
            Process process = GetShellProcess(command);
            try {
                result = SetShellResultStringOutputs(process, result);
            }
            catch (InterruptedException ex) {
                AtolaLogger.WriteError("ShellHelper.RunShellCommand: " + command + " - " + ex.toString());
            }
        }
        catch (IOException ex) {
            AtolaLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }

        return result;
    }

    static public String RunShellCommand(String command) {
        return RunShellCommandFull(command).Output();
    }

    static public String RunShellCommandStdOut(String command) {
        return RunShellCommandFull(command).StdOut();
    }

    static public ShellResult RunScript(String runner, String command) {
        if (command == null || command.length() == 0){
            throw new IllegalArgumentException("command");
        }

        ShellResult result = new ShellResult();

        try {
            // Runtime.exec splits the joined string on whitespace with no shell parsing; "/bin/sh
            // run.sh a b", for example, becomes four arguments.
            Process process = Runtime.getRuntime().exec(runner + " " + command);
            try {
                result = SetShellResultStringOutputs(process, result);
            }
            catch (InterruptedException ex) {
                AtolaLogger.WriteError("ShellHelper.RunScript: " + command + " - " + ex.toString());
            }
        }
        catch (IOException ex) {
            AtolaLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }

        return result;
    }

    static public ShellResult RunShScript(String command) {
        return RunScript("/bin/sh", command);
    }

    static public ShellResult RunPythonScript(String command) {
        return RunScript("/usr/bin/python", command);
    }
}
