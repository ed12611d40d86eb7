package ScriptEngine;

import Common.Helper;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static-only wrappers over Common.Helper and ShellHelper; the private constructor blocks
 * instances.
 */
public final class ScriptHelper {
	private static final String JAVA_LIBRARY_PATH = "java.library.path"; 
    private static final String USR_PATHS_FIELD_NAME = "usr_paths";
    private static final String BASH_COMMAND = "/bin/bash";
    private static final String BASH_COMMAND_OPTION = "-c";
    private final static byte ASCII_NUMBER_OFFSET = 0x30;
    private static final String DISK_UUID_PREFIX = "/dev/disk/by-uuid/";
    private static final String PROC_FS_EXT4_FOLDER = "/proc/fs/ext4";
    private static final String DEVICE_PREFIX = "/dev/";
    
    //Raw offset of the local time zone from UTC in milliseconds:
    public static final int UTC_TIME_OFFSET = Calendar.getInstance().getTimeZone().getRawOffset();
    
    /**
	 * Creates the pattern byte array.
	 * @param pattern the pattern.
	 * @return pattern's bytes array.
	 */
	private static final byte[] CreatePatternByteArray(String pattern)
	{
		return Helper.CreatePatternByteArray(pattern);
	}
	
	/** Prevents a default instance of the ScriptHelper class from being created. */
    private ScriptHelper()
    {
    }
    
    /**
     * Runs the script passed as a scriptCode.
     * @param runner the runner.
     * @param scriptCode the script code.
     * @return script's output.
     */
    private static final String RunScript(String runner, String scriptCode)
    {
    	// Only the output text is returned; anything else in the shell result is dropped.
    	return ShellHelper.RunScript(runner, scriptCode).Output();
    }
    
    /**
	 * Converts an array of generic objects to the ones of certain type.
	 * @param objects the objects.
	 * @param type type needed for array creating.
	 * @return an array of certain type objects.
	 */
	static final <T> T[] ConvertToArray(ArrayList<T> objects, Class<T> type) {
		return Helper.ConvertToArray(objects, type);
	}
  
	/**
	 * Converts an integer to the byte array.
	 * @param number the number int to be converted.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(int number)
	{
		return Helper.ConvertToBytes(number);
	}

	/**
	 * Converts an integer to the byte array.
	 * @param number - number to be converted.
	 * @param buffer array for conversion result
	 */
	static  void ConvertToBytes(int number, byte[] buffer)
	{
		Helper.ConvertToBytes(number, buffer);
	}

	/**
	 * Converts a short to the byte array.
	 * @param number the number to be converted.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(short number)
	{
		return Helper.ConvertToBytes(number);
	}
	
	/**
	 * Converts a long to the byte array.
	 * @param number the number to be converted.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(long number)
	{
		return Helper.ConvertToBytes(number);
	}
	
	/**
	 * Converts a double to the byte array.
	 * @param number the number to be converted.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(double number)
	{
		return Helper.ConvertToBytes(number);
	}
	
	/**
	 * Converts a float to the byte array.
	 * @param number the number to be converted.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(float number)
	{
		return Helper.ConvertToBytes(number);
	}
	
	/**
	 * Converts a char to the byte array.
	 * @param number the char to be converted.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(char number)
	{
		return Helper.ConvertToBytes(number);
	}
	
	/**
	 * Converts an ArrayList<Byte> to the byte array.
	 * @param list the list of bytes.
	 * @return a byte array.
	 */
	static final byte[] ConvertToBytes(ArrayList<Byte> list)
	{
		return Helper.ConvertToBytes(list);
	}
	
	/**
	 * Converts an int array to bytes.
	 * @param array: array to convert.
	 * @return resulted array
	 */
	static final byte[] ConvertToBytes(int[] array)
	{
		return Helper.ConvertToBytes(array);
	}
	
	
	/**
	 * Converts byte array to a char.
	 * @param bytes the bytes.
	 * @return a char.
	 */
	static final char ConvertToChar(byte[] bytes)
	{
		return Helper.ConvertToChar(bytes);
	}

	/**
	 * Converts int to unsigned long value.
	 * @param value
	 * @return value as unsigned long.
	 */
	static final long ToUInt(int value)
	{
		return Helper.ToUInt(value);
	}
	
	/**
	 * Converts byte to unsigned int value.
	 * @param value
	 * @return value as unsigned int.
	 */
	static final int ToUByte(byte value)
	{
		return Helper.ToUByte(value);
	}
	
	/**
	 * Converts bytes to an int.
	 * @param value the value.
	 * @return an integer.
	 */
	static final int ConvertToInt(byte[] value)
	{
		return Helper.ConvertToInt(value);
	}

	/**
	 * Converts bytes array to double.
	 * @param value value
	 * @return a double.
	 */
	static final double ConvertToDouble(byte[] value)
	{
		return Helper.ConvertToDouble(value);
	}
	
	/**
	 * Converts bytes to a float.
	 * @param value the value.
	 * @return a float.
	 */
	static float ConvertToFloat(byte[] value)
	{
		return Float.intBitsToFloat(Helper.ConvertToInt(value));
	}
	
	/**
	 * Converts 2 bytes to short.
	 * @param byteHigh the high byte.
	 * @param byteLow the low byte.
	 * @return converted short value.
	 */
	static final short ConvertToShort(byte byteHigh, byte byteLow)
	{
		return Helper.ConvertToShort(byteHigh, byteLow);
	}
	
	/**
	 * Converts 2 bytes to short.
	 * @param bytes bytes pair.
	 * @return converted short value.
	 */
	static final short ConvertToShort(byte[] bytes)
	{
		return Helper.ConvertToShort(bytes);
	}

	/**
	 * Gets the bytes array from a given ByteBuffer.
	 * @param byteBuffer a buffer.
	 * @return bytes array.
	 */
	static final byte[] GetBytesFromByteBuffer(ByteBuffer byteBuffer)
	{
		if (byteBuffer == null)
		{
			throw new IllegalArgumentException("jniResult");
		}

		// A relative get of capacity() bytes: the buffer must be at position 0 with its limit at
		// capacity, or get throws BufferUnderflowException. The position is left advanced.
		byte[] result = new byte[byteBuffer.capacity()];
		byteBuffer.get(result, 0, result.length);
		return result;
	}
	/**
	 * Copies bytes from a given ByteBuffer into the target array.
	 * @param sourceByteBuffer - source byte buffer
	 * @param targetArray - target buffer
	 * Length of targetArray should be <= sourceByteBuffer.capacity()
	 */
	static final void GetBytesFromByteBuffer(ByteBuffer sourceByteBuffer, byte[] targetArray)
	{
		if (targetArray == null)
			throw new IllegalArgumentException("targetArray");
		if (sourceByteBuffer == null)
			throw new IllegalArgumentException("jniResult");
		// Only capacity is checked here; the copy also needs the limit to be at least
		// targetArray.length.
		if (targetArray.length > sourceByteBuffer.capacity())
			throw new IllegalArgumentException("targetArray.length > sourceByteBuffer.capacity()");

		// Rewinds first, so the copy starts at byte 0 whatever the caller read before. The
		// position is left at targetArray.length.
		sourceByteBuffer.position(0);
		sourceByteBuffer.get(targetArray, 0, targetArray.length);
	}

	/**
	 * Fills a byte buffer with a pattern.
	 * @param byteBuffer a byte buffer.
	 * @param pattern  fill pattern.
	 * @param LBCount number of logical blocks.
	 * @param bytesPerLB number of bytes per LB.
	 */
	static final void FillByteDataWithPattern(ByteBuffer byteBuffer, String pattern, long LBCount, int bytesPerLB)
	{
		Helper.FillByteBufferWithPattern(byteBuffer, pattern, LBCount, bytesPerLB);
	}

	/**
	 * Fills a byte array with a pattern.
	 * @param byteData a byte array.
	 * @param pattern fill pattern.
	 * @param LBCount number of logical blocks.
	 * @param bytesPerLB number of bytes per LB.
	 */
	static final void FillByteDataWithPattern(byte[] byteData, String pattern, long LBCount, int bytesPerLB)
	{
		Helper.FillByteDataWithPattern(byteData, pattern, LBCount, bytesPerLB);
	}
	
	/**
	 * Adds a library directory.
	 * @param directory the directory.
	 * @throws IOException 
	 */
	static void AddLibraryDirectory(String directory) throws IOException
	{
		Helper.AddLibraryDirectory(directory);
	}

	/**
	 * Runs a shell command and returns its standard output.
	 * @param command the command.
	 * @return a command output.
	 */
	static String RunShellCommand(String command)
	{
		return ShellHelper.RunShellCommandStdOut(command);
	}
	
	/**
	 * Runs the script passed as a scriptCode using sh.
	 * @param scriptCode the script code.
	 * @return script's output.
	 */
	static String RunShScript(String scriptCode)
	{
		return RunScript("/bin/sh", scriptCode);
	}
	
	/**
	 * Runs the script passed as a scriptCode using python.
	 * @param scriptCode the script code.
	 * @return script's output.
	 */
	static String RunPythonScript(String scriptCode)
	{
		return RunScript("/usr/bin/python", scriptCode);
	}
	
	/**
	 * Empties a directory (deletes all files and folders from a directory).
	 * @param directoryName folder path.
	 */
	static void EmptyDirectory(String directoryName)
	{
		Helper.EmptyDirectory(directoryName);
	}
	
	/**
	 * Sleeps the current thread for period of time.
	 * @param ms the value of delay in milliseconds.
	 */
	static void ThreadSleep(long ms)
	{
		Helper.ThreadSleep(ms);
	}

	/**
	 * Converts an array of bytes to a hex string.
	 * @param bytes the bytes.
	 * @return a string.
	 */
	static String ConvertBytesToHexString(byte[] bytes)
	{
		return Helper.ConvertBytesToHexString(bytes, false);
	}

	/**
	 * Converts a long value into a byte array.
	 * @param value value.
	 * @return byte array.
	 */
	static byte[] ConvertLongToStringBytes(long value)
	{
		return Helper.ConvertLongToStringBytes(value);
	}
	
	/**
	 * Returns digits count in a number.
	 * @param value long number.
	 * @return digits count.
	 */
	static int CalculateNumberCount(long value)
	{
		return Helper.CalculateDigits(value);
	}
	
	
	/**
	 * Swaps bytes in bytes array, so that swapped bytes are swapped in every 2 byte word.
	 * @param buffer buffer for swapping.
	 */
	static void SwapWordBytes(byte[] buffer)
	{
		Helper.SwapWordBytes(buffer);
	}

	/**
	 * Loads a file lines to a string array.
	 * @param file file.
	 * @return lines
	 * @throws IOException if load is failed
	 */
	static String[] LoadLinesFromFile(File file) throws IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("file");
		}
		// Checked first so that a missing file gives a message with the absolute path.
		// FileInputStream can still fail for other reasons, such as no read permission.
		if (!file.exists())
		{
			throw new IOException("File '" + file.getAbsolutePath() + "' does not exist");
		}

		FileInputStream stream = new FileInputStream(file);
		// Decodes with the platform default charset.
		InputStreamReader streamReader = new InputStreamReader(stream);
		BufferedReader reader = new BufferedReader(streamReader);
		
		ArrayList<String> result = new ArrayList<String>();
		try {
			// readLine strips "\n", "\r\n" or "\r" terminators; an empty file yields an empty
			// array.
			String line = reader.readLine();
			while (line != null)
			{
				result.add(line);
				line = reader.readLine();
			}
		}
		finally
		{
			// Runs even when reading throws, so the file handle is released.
			reader.close();
			streamReader.close();
			stream.close();
		}
		
		return ConvertToArray(result, String.class);
	}
	
	/**
	 * Gets current date and time as a string.
	 * @return
	 */
	static String GetCurrentDateTimeAsString()
	{
		return Helper.GetCurrentDateTimeAsString();
	}
	
	/**
	 * Gets current time as a string.
	 * @return
	 */
	static String GetCurrentTimeAsString()
	{
		return Helper.GetCurrentTimeAsString();
	}

	/**
	 * Returns a reversed input array
	 * @param array
	 * @param type
	 * @return Reversed input array
	 */
	static <T> T[] ReverseArray(T[] array, Class<T> type)
	{
		return Helper.ReverseArray(array, type);
	}

	/**
	 * Returns unique file name.
	 * @param directory target file directory.
	 * @param fileNamePrefix file name prefix.
	 * @param fileNameSuffix file name suffix (.-included!).
	 * @return file name that does not exist, search counter suffix included.
	 */
	static String DetermineIncrementalFileName(String directory, 
		String fileNamePrefix, String fileNameSuffix)
	{
		return Helper.DetermineIncrementalFileName(directory, fileNamePrefix, fileNameSuffix);
	}
	
	/**
	 * Shortens text lines to provided length
	 * @param lines array of lines
	 * @param newLinesSuffix suffix to add on line cropping. For example, ... can be added.
	 * @param resultCount length of shortened lines
	 * @return Shortened lines
	 */
	static String[] ShortenLines(String[] lines, String newLinesSuffix, int resultCount)
	{
		return Helper.ShortenLines(lines, newLinesSuffix, resultCount);
	}

	/**
	 * Creates a new array of objects, adding one new object to input objects
	 * @param type 
	 * @param objects
	 * @param newObj
	 * @return The objects array with a new object appended
	 */
	public static <T> T[] GetArrayWithNewObject(Class<T> type, T[] objects,
			T newObj) {
		return Helper.GetArrayWithNewObject(type, objects, newObj);
	}
	
	/**
	 * Joins strings to one string using provided string separator.
	 * @param separator - non-null string separating string elements in result.
	 * @param strings - non-null array of strings to be joined.
	 * @return Returns single string consisting of strings appended with separator string.
	 */
	public static String Join(String separator, String... strings)
	{
		// Both arguments must be non-null; null elements inside strings are appended as the text
		// "null".
		if (separator == null)
			throw new IllegalArgumentException("separator");
		if (strings == null)
			throw new IllegalArgumentException("strings");
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.length; i++)
		{
			sb.append(strings[i]);
			// The separator goes only between elements. Join(", ", "a", "b", "c") gives "a, b, c",
			// a single element comes back alone, and no elements give "".
			if (i < (strings.length - 1))
				sb.append(separator);
		}
		return sb.toString();
	}
	
	/**
	 * Get current time in milliseconds.
	 * @return current time.
	 */
	public static long GetTime()
	{
		// Wall-clock milliseconds since the epoch, which can jump if the system clock is changed;
		// ScriptLog stores these values as its start and end times.
		return System.currentTimeMillis();
	}
	
	/**
     * Converts port number to letter
     * @param portNumber - number of port 
     * @return Letter of port
     */
    public static char PortNumberToLetter(int portNumber)
    {
            // 65 is 'A' in ASCII, so 0 gives 'A' and 3 gives 'D'. There is no range check, so 26
            // gives '['.
            return (char)(portNumber + 65);
    }
}
