package Common;

/**
 * Outcome of a shell command run by ShellHelper: exit code, standard output, and standard output
 * followed by standard error. Instances do not change; clone gives a new one with other values.
 */
public final class ShellResult
{
	/**
	 * Exit code of a result whose process never ran or never finished, so that it cannot be taken
	 * for success (0).
	 */
	private static final int NOT_RUN_EXIT_CODE = -1;

	private final int __ExitCode;
	private final String __Output;
	private final String __StdOut;

	/**
	 * Result of a command that did not run: exit code -1 and empty outputs.
	 */
	public ShellResult()
	{
		this(NOT_RUN_EXIT_CODE, "", "");
	}

	private ShellResult(int exitCode, String output, String stdOut)
	{
		// Null texts become "", so callers can always read and trim the outputs.
		__ExitCode = exitCode;
		__Output = output == null ? "" : output;
		__StdOut = stdOut == null ? "" : stdOut;
	}

	/**
	 * Returns a new result with the given values; this one stays as it is. Standard error is not
	 * kept on its own: callers read it as the tail of output.
	 */
	public ShellResult clone(int exitCode, String output, String stdOut, String stdErr)
	{
		return new ShellResult(exitCode, output, stdOut);
	}

	public int ExitCode()
	{
		return __ExitCode;
	}

	/**
	 * All of standard output followed by all of standard error.
	 */
	public String Output()
	{
		return __Output;
	}

	/**
	 * Output without leading and trailing whitespace, line breaks included.
	 */
	public String TrimmedOutput()
	{
		return __Output.trim();
	}

	public String StdOut()
	{
		return __StdOut;
	}
}
