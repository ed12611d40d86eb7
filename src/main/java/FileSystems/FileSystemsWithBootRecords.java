package FileSystems;

/**
 * A result from the Partition Table (or MBR) analysis. This class holds two lists; one for
 * determined file systems, and the other for boot records, located on the disk.
 *
 */
public class FileSystemsWithBootRecords
{
	/**
	 * The determined file systems on the disk.
	 */
	private final FileSystem[] __FileSystems;
	
	/**
	 * The boot records found on the disk. Always starts with the Master Boot Record.
	 */
	private final BootRecord[] __BootRecords;
	
	/**
	 * Both arrays are stored and returned without copying, so callers share them. Empty arrays are
	 * allowed, but null is not.
	 */
	public FileSystemsWithBootRecords(FileSystem[] fileSystems, BootRecord[] bootRecords)
	{
		if (bootRecords == null)
			throw new IllegalArgumentException("bootRecords");
			
		if (fileSystems == null)
			throw new IllegalArgumentException("fileSystems");

		__FileSystems = fileSystems;
		__BootRecords = bootRecords;
	}
        
	public final FileSystem[] FileSystems()
	{
            return __FileSystems;
	}
	
	public final BootRecord[] BootRecords()
	{		
            return __BootRecords;
	}
}
