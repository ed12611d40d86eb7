package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;

import Common.Result;

import java.nio.ByteBuffer;

/**
 * Raw outcome of one SCSI command together with what was sent: the CDB, the data direction and
 * buffer, and the timeout. Analyze turns it into a Result.
 */
public abstract class SCSIResultBase
{
	protected final byte[] __Cdb;
	protected final DataDirection __DataDirection;
	protected final ByteBuffer __DataBuffer;
	protected final int __DataBufferSize;
	protected final int __Timeout;

	protected SCSIResultBase(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout)
	{
		__Cdb = cdb;
		__DataDirection = dataDirection;
		__DataBuffer = dataBuffer;
		__DataBufferSize = dataBufferSize;
		__Timeout = timeout;
	}

	/**
	 * @param commandTimeInNs time the command took, in nanoseconds
	 */
	public abstract Result Analyze(long commandTimeInNs);
}
