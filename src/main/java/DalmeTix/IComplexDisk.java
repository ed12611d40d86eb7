package DalmeTix;

/**
 * A disk that wraps another one (an image file, an encrypted volume...) and reaches the device
 * through it.
 */
public interface IComplexDisk
{
	/**
	 * The disk this one reads and writes through; it may itself be complex.
	 */
	ATADisk GetUnderlyingDisk();
}
