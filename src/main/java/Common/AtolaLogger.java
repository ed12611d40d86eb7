/*
 * Writes timestamped lines to a size-capped daily log file in a Logs folder under the working
 * folder, and gathers log tails and Linux diagnostics for reports. The static initializer creates
 * the folders and picks the first part file that is missing or within the cap. It then redirects
 * System.out and System.err into that file, whose name stays fixed for the life of the class.
 * Every Write* method except WriteToConsole ends in Write(String), which appends one line under a
 * shared lock and echoes it to the console writer when one is set. Typed messages pass only when
 * their AtolaLogType is enabled through SwitchLogging.
 */
package Common;

import Common.Enums.AtolaLogType;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public final class AtolaLogger
{
	private static final String LOGS_FOLDER_NAME = CommonConstants.WORKING_FOLDER + "/Logs";
	/**
	 * The cap is in bytes and is compared with File.length() only during static initialization, so
	 * the chosen file can grow past it while the program runs.
	 */
	private static final int MAX_FILE_LENGTH = 10 * 1000 * 1000;

	/**
	 * Together with CreateLogFileName this gives names of the form "<yy-MM-dd> <part>.log", so
	 * part 2 of a day is "<date> 2.log".
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy-MM-dd");
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	private static String __CurrentLogFileName;
	private static BufferedWriter __ConsolerWriter;
	/**
	 * Starts empty, so typed logging is off until SwitchLogging adds a type.
	 */
	private static EnumSet<AtolaLogType> __CurrentLogsEnabled = EnumSet.noneOf(AtolaLogType.class);
	/**
	 * Serializes appends in Write(String) with the tail read in GetLastRecordsOfLog, so a read
	 * never sees a half-written line.
	 */
	private static final Object __FileLock = new Object();


	static
	{
		File directory = new File(CommonConstants.WORKING_FOLDER);
		if (!directory.exists())
		{
			directory.mkdir();
		}

		directory = new File(LOGS_FOLDER_NAME);
		if (!directory.exists())
		{
			directory.mkdir();
		}

		int partIndex = 0;

		// Tries part 0, 1, 2 and so on. For example, if part 0 holds 12,000,000 bytes and part 1
		// does not exist, part 1 is created and used.
		while (true)
		{
			__CurrentLogFileName = CreateLogFileName(partIndex);
			String logFileName = GetCurrentLogFileName();
			File logFile = new File(logFileName);
			if (!logFile.exists())
			{
				try
				{
					logFile.createNewFile();
				}

				catch (IOException e)
				{
					//CANNOT USE WriteError(e) because a system log file cannot be initialized!
					//save to standard output only.
					System.out.printf(e.toString());
				}
				// Stops on this index. A file that was just created has length 0, and one that
				// could not be created is not retried.
				break;
			}

			// A file at exactly MAX_FILE_LENGTH bytes is still reused; only a larger one moves on
			// to the next index.
			if (logFile.length() <= AtolaLogger.MAX_FILE_LENGTH)
			{
				break;
			}
			partIndex++;
		}
		// Runs after the loop because it opens the file named by __CurrentLogFileName.
		RouteOutputAndErrorStreamToLogFile();
	}


	private static String CreateLogFileName(int partIndex)
	{
		Date date = new Date();
		return DATE_FORMAT.format(date) + " " + partIndex + ".log";
	}

	private static String GetLastPartOfText(String text, int symbolsToRead)
	{
		int lenght = text.length();
		// Takes the last symbolsToRead characters. For example, a 150,000-character text with a
		// limit of 100,000 starts at 50,000; a shorter text is returned whole.
		int start = lenght > symbolsToRead ? lenght - symbolsToRead : 0;
		int sizeToRead = lenght > symbolsToRead ? symbolsToRead : lenght;
		return text.substring(start, start + sizeToRead);
	}

	private static String ReadLastPartOfFile(File file, long symbolsToRead) throws IOException, FileNotFoundException
	{
		long fileSize = file.length();

		// With a 50,000-byte file and 30,000 requested, the reader skips 20,000 characters and
		// reads into a 30,000-char buffer; a smaller file is read from its start.
		long sizeToRead = fileSize > symbolsToRead ? symbolsToRead : fileSize;

		try (FileReader reader = new FileReader(file))
		{
			try
			{
				reader.skip(fileSize - sizeToRead);
			} catch (IOException ex)
			{
				// When reached from GetLastRecordsOfLog this re-enters __FileLock, which Java
				// monitors allow for the same thread.
				WriteError(ex);
			}

			char[] buffer = new char[(int) sizeToRead];

			reader.read(buffer);

			return new String(buffer);
		}
	}

	private static void RouteOutputAndErrorStreamToLogFile()
	{
		try
		{
			String logFileName = GetCurrentLogFileName();
			// Opens in append mode, so earlier runs' lines in the same part file are kept, and
			// stray console output is mixed into the log.
			PrintStream st = new PrintStream(new FileOutputStream(logFileName, true));
			System.setErr(st);
			System.setOut(st);
		}

		catch (FileNotFoundException ex)
		{
			//CANNOT USE WriteError(ex) because a system log file cannot be initialized!
			//save to standard output only.
			System.out.printf(ex.toString());
		}
	}

	private static String PrependHashType(String logString, AtolaLogType type)
	{
		// Only Hashes, Buffers and FIS get a tag; any other type returns the text unchanged.
		switch (type)
		{
			case Hashes:
				return "[HASH] " + logString;
			case Buffers:
				return "[BUFF] " + logString;
			case FIS:
				return "[FIS ] " + logString;
			default:
				break;
		}
		return logString;
	}

	public static String GetCurrentLogFileName()
	{
		return LOGS_FOLDER_NAME + "/" + __CurrentLogFileName;
	}

	public static boolean IsLoggingNow(AtolaLogType type)
	{
		return __CurrentLogsEnabled.contains(type);
	}

	public static void SwitchLogging(AtolaLogType type)
	{
		if (__CurrentLogsEnabled.contains(type))
		{
			__CurrentLogsEnabled.remove(type);
		}

		else
		{
			__CurrentLogsEnabled.add(type);
		}
	}

	public static void WriteWithTime(String message)
	{
		Preconditions.checkArgument(message != null, "message");
		Calendar c = Calendar.getInstance();
		// HOUR is the 12-hour field and the numbers are not padded, so 3:05:07.042 PM prints as
		// "3:5:7.42". Write then adds its own [HH:mm:ss] prefix.
		String time = String.format("%d:%d:%d.%d", c.get(Calendar.HOUR), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
		Write(time + " - " + message);
	}

	public static void Write(AtolaLogType type, String messageFormat, Object... messageParams)
	{
		if (__CurrentLogsEnabled.contains(type))
		{
			// With no parameters the text is used as is, so a literal '%' in it is not taken as a
			// format specifier.
			String message = messageParams.length > 0 ? String.format(messageFormat, messageParams) : messageFormat;
			Write(PrependHashType(message,type));
		}
	}

	public static void Write(String message)
	{
		synchronized (__FileLock)
		{

			File file = new File(GetCurrentLogFileName());
			// Produces lines such as "[14:03:09] text" ending in the platform line separator.
			String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
			// The file is opened and closed for each line, so every line is on disk before the
			// lock is released.
			try (FileWriter writer = new FileWriter(file, true))
			{
				writer.append(line);
				if (__ConsolerWriter != null)
				{
					__ConsolerWriter.write(line);
					__ConsolerWriter.flush();
				}


			} catch (IOException e)
			{
				// After the static redirect succeeds, System.out points at the log file, so this
				// message lands there too.
				System.out.printf(e.toString());
			}
		}
	}

	public static void WriteToConsole(String message)
	{
		// Unlike Write(String), this takes no lock and never touches the log file.
		String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
		try
		{
			if (__ConsolerWriter != null)
			{
				__ConsolerWriter.write(line);
				__ConsolerWriter.flush();
			}
		} catch (IOException e)
		{
			System.out.printf(e.toString());
		}
	}

	public static void Write(String prefix, Throwable e)
	{
		Preconditions.checkArgument(e != null, "e");
		Preconditions.checkArgument(prefix != null, "prefix");
		// The output is the prefix, the throwable's toString, then one stack frame per line.
		StringBuilder sb = new StringBuilder(e.toString() + CommonConstants.NEW_LINE);

		StackTraceElement[] elements = e.getStackTrace();

		for (StackTraceElement stackTraceElement : elements)
		{
			sb.append(stackTraceElement.toString());
			sb.append(CommonConstants.NEW_LINE);
		}
		Write(prefix + sb.toString());

	}

	public static void Write(Throwable e)
	{
		Preconditions.checkArgument(e != null, "e");
		Write("", e);
	}

	public static void Write(StackTraceElement[] traceElements)
	{
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement stackTraceElement : traceElements)
		{
			sb.append(stackTraceElement.toString());
			sb.append(CommonConstants.NEW_LINE);
		}
		Write(sb.toString());
	}

	public static void WritetStackTrace()
	{
		// The captured trace also includes the getStackTrace and WritetStackTrace frames at its
		// top.
		Write(Thread.currentThread().getStackTrace());
	}

	public static void Write(boolean logIt, Block block, String message)
	{
		// Returns before the null check, so a null block is allowed while logIt is false.
		if (!logIt)
		{
			return;
		}

		Preconditions.checkArgument(block != null, "block");
		Write(block.toString() + ". " + (message == null ? "" : message));
	}

	public static void Write(boolean logIt, long LBA, int LBCount, String message)
	{
		if (!logIt)
		{
			return;
		}

		Write("Block (" + LBA + ", " + LBCount + "). " + (message == null ? "" : message));
	}

	public static void WriteCritical(String message)
	{
		Preconditions.checkArgument(message != null, "message");
		Write("CRITICAL! " + message);
	}

	public static void WriteError(String message)
	{
		Preconditions.checkArgument(message != null, "message");
		Write("ERROR! " + message);
	}

	public static void WriteWarning(String message)
	{
		Preconditions.checkArgument(message != null, "message");
		Write("WARNING! " + message);
	}

	public static void WriteCritical(Throwable ex)
	{
		Write("CRITICAL! ", ex);
	}

	public static void WriteError(Throwable ex, AtolaLogType type)
	{
		// Only this WriteError overload is filtered by type; the others always write.
		if (__CurrentLogsEnabled.contains(type))
		{
			Write(PrependHashType("ERROR! ", type), ex);
		}
	}

	public static void WriteError(Throwable ex)
	{
		Write("ERROR! ", ex);
	}

	public static void WriteWarning(Throwable ex)
	{
		Write("WARNING! ", ex);
	}

	public static void WriteInfo(String message)
	{
		AtolaLogger.Write("INFO: " + message);
	}


	public static String GetLastRecordsOfLog() throws FileNotFoundException, IOException
	{
		synchronized (__FileLock)
		{
			String fileName = AtolaLogger.GetCurrentLogFileName();
			File file = new File(fileName);

			if (!file.exists())
			{
				return "GetLastRecordsOfLog(): Log file wasn't found";
			}

			// Reads at most 30,000 characters from the end of the current log file.
			int symbolsToRead = 3 * 10 * 1000;
			String result = ReadLastPartOfFile(file, symbolsToRead);

			result += "\n\n ******** \n\n";

			return result;
		}
	}

	public static String GetLinuxDmesg()
	{
		String result = ShellHelper.RunShellCommand("dmesg -T");
		return GetLastPartOfText(result, 100000);
	}

	public static String GetLinuxMemory()
	{
		String result = ShellHelper.RunShellCommand("/usr/bin/free -m");
		return GetLastPartOfText(result, 100000);
	}

	public static String GetLinuxCpuInfo()
	{
		// Reads the aggregate "cpu " line of /proc/stat twice, one second apart. awk with an empty
		// RS treats both lines as one record, so $2/$4/$5 are the first sample's user, system and
		// idle and $13/$15/$16 the second's. The printed value is (user delta + system delta) *
		// 100 / (user + system + idle deltas).
		String result = ShellHelper.RunShellCommand("cat <(grep 'cpu ' /proc/stat) <(sleep 1 && grep 'cpu ' /proc/stat) | awk -v RS=\"\" '{print ($13-$2+$15-$4)*100/($13-$2+$15-$4+$16-$5) \"%\"}'");
		return "Current CPU Usage: " + result;
	}

	public static void WriteUnexpected(Throwable ex)
	{
		Write("UNEXPECTED! ", ex);
	}

	public static void WriteFormat(String format, Object... params)
	{
		AtolaLogger.Write(String.format(format, params));
	}

	public static void WriteHexDump(String prefix, byte[] array)
	{
		AtolaLogger.Write(Helper.HexDump(prefix, array));
	}
}
