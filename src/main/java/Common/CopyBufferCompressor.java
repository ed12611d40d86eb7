/*
 * Worker thread that takes one transfer job at a time from a producer, swaps the buffer for a
 * compressed one when the read succeeded, and hands it to the transferer. UpdateAndTransfer and
 * run share the three job fields and __Monitor as a one-slot handoff. The producer waits until run
 * has cleared the slot, fills it and notifies; run transfers, clears the slot and waits again. The
 * thread must be started before the first UpdateAndTransfer call, or that call's caller waits on
 * an empty slot forever after the second job.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import com.google.common.base.Preconditions;

public class CopyBufferCompressor extends Thread
{
	private final Object __Monitor = new Object();
	private volatile CopyBuffer __Buffer;
	private volatile Block __BlockOfSector;
	private volatile TransferSource __Source;
	private boolean __Stopped;
	private IBlockTransferer __Transferer;


	public CopyBufferCompressor(IBlockTransferer transferer)
	{
		Preconditions.checkArgument(transferer != null, "transferer");

		this.setName("BufferCompressor");
		__Transferer = transferer;
		__Buffer = null;
		__BlockOfSector = null;
		__Source = null;
		__Stopped = false;
	}

	public void UpdateAndTransfer(TransferSource source, CopyBuffer buffer, Block block)
	{
		Preconditions.checkArgument(buffer != null, "buffer");

		// Spins in 1 ms sleeps until run clears all three fields, so each caller blocks until the
		// previous job has been transferred.
		while (__Buffer != null || __BlockOfSector != null || __Source != null)
		{
			Helper.ThreadSleep(1);
		}

		synchronized (__Monitor)
		{
			__Buffer = buffer;
			__BlockOfSector = block;
			__Source = source;

			__Monitor.notify();
		}
	}

	public void Stop()
	{
		__Stopped = true;
	}

	@Override
	public void run()
	{
		// Waits for the first job so that it is not cleared before being transferred.
		synchronized (__Monitor)
		{
			// Keeps the first job from being wiped by the clear-and-wait step below before it is
			// transferred.
			while (__Buffer == null && !__Stopped)
			{
				try
				{
					__Monitor.wait();
				}
				catch (InterruptedException ex)
				{
					AtolaLogger.WriteError(ex);
				}
			}
		}

		while (!__Stopped)
		{
			// A job with a null block or source is cleared without being transferred.
			if (__Buffer != null && __BlockOfSector != null && __Source != null)
			{
				try
				{
					if (__Buffer.Result().DiskResult().equals(DiskResult.Ok))
					{
						// When the disk result is not Ok, the original buffer is transferred
						// uncompressed. If allocation throws, the original buffer is still
						// transferred after the error is logged.
						__Buffer = CopyBufferManager.Instance().AllocateCompressedBuffer(__Buffer, this);
					}
				}
				catch (CopyBufferAllocationException ex)
				{
					AtolaLogger.WriteCritical(ex);
				}
				__Transferer.Transfer(__Source, __Buffer, __BlockOfSector);
			}

			synchronized (__Monitor)
			{
				try
				{
					// Clearing inside the monitor ends the producer's spin loop; wait() releases
					// the monitor so the producer can enter its synchronized block and notify.
					__Buffer = null;
					__BlockOfSector = null;
					__Source = null;

					__Monitor.wait();
				}

				catch (InterruptedException ex)
				{
					AtolaLogger.WriteError(ex);
				}
			}
		}
	}
}
