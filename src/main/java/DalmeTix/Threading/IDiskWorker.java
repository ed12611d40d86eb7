package DalmeTix.Threading;

import DalmeTix.ReadWritable;

/**
 * A long job on one device (imaging, hashing, compare, erase, scan, search, script). The unit
 * runs it on its worker pool and keeps one worker per device.
 */
public interface IDiskWorker extends Runnable
{
	/**
	 * The device the job works on.
	 */
	ReadWritable Device();

	/**
	 * Asks the job to end; it stops at its next check.
	 */
	void Stop();

	boolean IsStopped();
}
