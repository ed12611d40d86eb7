/*
 * Holds shared constants for the program: line separators, time-unit factors, primitive sizes,
 * working and script folders, mount command templates, timeouts, buffer sizes and image file
 * extensions.
 */
package Common;

import java.io.File;

public final class CommonConstants
{
	/**
	 * Platform-dependent; WINDOWS_NEW_LINE is the fixed CRLF alternative.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	public static final String WINDOWS_NEW_LINE = "\r\n";

	public static final int MICROSECS_IN_SEC = 1000 * 1000;
	public static final int NANOSECS_IN_MICROSEC = 1000;
	public static final int MICROSECS_IN_MS = 1000;
	public static final int NANOSECS_IN_MS = 1000 * 1000;

	public static final int BYTE_SIZE = 1;
	public static final int INTEGER_SIZE = 4;
	public static final int SHORT_SIZE = 2;
	public static final int LONG_SIZE = 8;
	public static final int DOUBLE_SIZE = 8;

	/**
	 * Chosen once at class load: /dev/shm/Atola when /dev/shm exists, otherwise /tmp. TEMP_FOLDER
	 * and the logger's Logs folder derive from it.
	 */
	public static final String WORKING_FOLDER = new File("/dev/shm").exists() ? "/dev/shm/Atola" : "/tmp";
	public static final String TEMP_FOLDER = WORKING_FOLDER + "/Temp";
	public static final String VERSION_FILE_NAME = "Version";

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	public static final int MAX_DS_ETHERNET_DATA_BUFFER_SIZE = 2 * 1024 * 1024;

	/**
	 * The templates are String.format patterns; mount takes two %s arguments and umount takes one.
	 */
	public static final String MOUNT_COMMAND = "/bin/mount %s %s";
	public static final String UNMOUNT_COMMAND = "/bin/umount %s";

	public static final int STANDARD_SECTOR_SIZE = 512;

	public static final int DEFAULT_TIMEOUT = 20 * 1000;
	/**
	 * 12 hours in milliseconds, 43,200,000, still fits in an int.
	 */
	public static final int TIMEOUT_SELF_TEST = 12 * 60 * 60 * 1000;
	public static final int AVERAGE_DISK_WRITE_SPEED = 80 * 1000 *1000;

	public static final String SCRIPTS_FOLDER = "Scripts";
	public static final String SCRIPTS_FOLDER_PATH = "/root/ds/" + SCRIPTS_FOLDER;

	public static final int SOURCE_CHANNEL_COUNT = 3;
	public static final int MAX_SEGMENT_FILES = 14971;

	public static final String E01Extension = "E01";
	public static final String L01Extension = "L01";
}
