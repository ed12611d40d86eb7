/*
 * Encrypts or decrypts sector-aligned buffers with XTS-AES-256 by cutting them into slices of
 * whole sectors and running each slice on a fixed thread pool sized to the processor count.
 * Encrypt and Decrypt both feed ProcessByteBufferParallel, which builds independent slice views,
 * submits one task per slice and blocks until all of them finish. Each task borrows a native
 * context from the matching pool, built from the shared master key, and returns it after its
 * slice. close shuts the executor down and closes both pools.
 */
package FileSystems.ExFat.VeraCrypt;

import Common.IObjectFactory;
import Common.Pools.ObjectPool;
import Common.Require;

import FileSystems.Native;

import com.google.common.base.Function;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class VeracryptParallelProcessor implements AutoCloseable
{
	/**
	 * Also sets how many slices a buffer is cut into, roughly one per thread.
	 */
	private static final int __ThreadCount = Runtime.getRuntime().availableProcessors();
	private final ExecutorService __Executor = Executors.newFixedThreadPool(__ThreadCount, new ThreadFactory()
	{
		private Integer count = 0;

		@Override
		public Thread newThread(final Runnable r)
		{
			synchronized (count)
			{
				return new Thread(r, "Veracrypt-" + (count++));
			}
		}
	});

	private final ByteBuffer __MasterKey;

	private interface IProcessor
	{
		void Process(ByteBuffer in, ByteBuffer out, int iteration);
	}

	/**
	 * Release function handed to both pools so the native contexts they discard are freed through
	 * Native.FreeCtx.
	 */
	private static class OpenSslContextUtilizer implements Function<Long, Object>
	{
		@Override
		public Object apply(Long ctx)
		{
			Native.FreeCtx(ctx);
			return null;
		}
	}

	private final ObjectPool<Long> __EncryptionContextsPool = new ObjectPool<>(new IObjectFactory<Long>()
	{
		@Override
		public Long Create()
		{
			return Native.XtsAes256InitEncryptCtx(__MasterKey);
		}
	}, new OpenSslContextUtilizer());

	private final ObjectPool<Long> __DecryptionContextsPool = new ObjectPool<>(new IObjectFactory<Long>()
	{
		@Override
		public Long Create()
		{
			return Native.XtsAes256InitDecryptCtx(__MasterKey);
		}
	}, new OpenSslContextUtilizer());

	public VeracryptParallelProcessor(ByteBuffer masterKey)
	{
		Require.NotNull(masterKey);

		__MasterKey = masterKey;
	}

	/**
	 * Callers must pass buffers of equal size holding a whole number of steps. Example with 8
	 * threads and 20 sectors of 512 bytes: stepsPerSlice is 2, so 10 slices of 1024 bytes are
	 * queued, more slices than threads.
	 */
	private void ProcessByteBufferParallel(ByteBuffer in, ByteBuffer out, final int step, final IProcessor action)
	{
		Require.Require(in.remaining() == out.remaining());

		//	Check that 'in' and 'out' buffers already aligned to 'step'
		Require.Require(in.remaining() % step == 0);

		//	Calculate slice size
		final int stepsCount = in.remaining() / step;
		// Math.max keeps a slice at least one step long when there are fewer steps than threads,
		// so sliceSize never becomes zero.
		final int stepsPerSlice = Math.max(stepsCount / __ThreadCount, 1);
		final int sliceSize = stepsPerSlice * step;

		//	Calculate slices count
		Queue<Future<?>> futures = new ArrayDeque<>(in.remaining() / sliceSize);

		int initialInPos = in.position();
		int initialOutPos = out.position();
		int initialInLimit = in.limit();
		int initialOutLimit = out.limit();

		for (int curr = in.position(), end = in.limit(); curr < end; curr += sliceSize)
		{
			in.position(curr).limit(curr + Math.min(end - curr, sliceSize));
			// The output slice sits at the same distance from out's start position as the input
			// slice does from in's, so the two buffers may start at different positions.
			out.position(initialOutPos + in.position() - initialInPos).limit(out.position() + in.remaining());

			// The third argument passed to the processor is the number of whole steps before this
			// slice: slice 3 of 1024-byte slices with 512-byte steps gives 6.
			final int sliceIndex = (in.position() - initialInPos) / sliceSize;
			ByteBuffer inSlice = in.slice();
			ByteBuffer outSlice = out.slice();

			futures.add(__Executor.submit(new Runnable()
			{
				@Override
				public void run()
				{
					action.Process(inSlice, outSlice, (sliceIndex * sliceSize) / step);
				}
			}));
		}

		// Positions and limits are restored before waiting, because the tasks work on slice()
		// views with their own positions; the caller gets its buffers back as they were.
		in.limit(initialInLimit).position(initialInPos);
		out.limit(initialOutLimit).position(initialOutPos);

		// Waits in submission order; the first failure is rethrown wrapped in a RuntimeException
		// without waiting for the later tasks.
		try
		{
			for (Future<?> fut : futures)
				fut.get();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void Encrypt(ByteBuffer plaintext, ByteBuffer ciphertext, final int sectorSize, final long startLba)
	{
		ProcessByteBufferParallel(plaintext, ciphertext, sectorSize, new IProcessor()
		{
			@Override
			public void Process(ByteBuffer inSlice, ByteBuffer outSlice, int sliceIndex)
			{
				// Sector number of the slice's first sector: startLba plus the sectors that
				// precede this slice in the buffer.
				long lba = startLba + sliceIndex;

				// Borrowed only for this slice and given back afterwards, so the pool can reuse
				// contexts across tasks.
				Long ctx = __EncryptionContextsPool.Allocate();
				Native.XtsAes256EncryptDataUnit(ctx,
						inSlice, outSlice, lba, sectorSize);
				__EncryptionContextsPool.Free(ctx);
			}
		});
	}

	public void Decrypt(ByteBuffer ciphertext, ByteBuffer plaintext, final int sectorSize, final long startLba)
	{
		ProcessByteBufferParallel(ciphertext, plaintext, sectorSize, new IProcessor()
		{
			@Override
			public void Process(ByteBuffer inSlice, ByteBuffer outSlice, int sliceIndex)
			{
				long lba = startLba + sliceIndex;

				Long ctx = __DecryptionContextsPool.Allocate();
				Native.XtsAes256DecryptDataUnit(ctx,
						inSlice, outSlice, lba, sectorSize);
				__DecryptionContextsPool.Free(ctx);
			}
		});
	}

	@Override
	public void close()
	{
		__Executor.shutdown();
		__EncryptionContextsPool.close();
		__DecryptionContextsPool.close();
	}
}
