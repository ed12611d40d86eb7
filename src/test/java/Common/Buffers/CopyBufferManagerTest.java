package Common.Buffers;

import Common.CopyBufferAllocationException;

import com.google.common.collect.ImmutableList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pool of copy buffers that the disk jobs read and write through.
 */
class CopyBufferManagerTest
{
	private final CopyBufferManager __Manager = CopyBufferManager.Instance();

	@Test
	void buffersAreHandedOutOnceAndComeBackWhenFreed() throws CopyBufferAllocationException
	{
		__Manager.Configure(2, 4096, ImmutableList.of());
		Object owner = new Object();

		CopyBuffer first = __Manager.AllocateCommonBuffer(1, owner);
		CopyBuffer second = __Manager.AllocateCommonBuffer(1, owner);
		assertNotSame(first, second);
		assertSame(owner, first.Owner());
		assertEquals(4096, first.Size());

		__Manager.Free(first);
		assertTrue(first.IsFree());
		assertSame(first, __Manager.AllocateCommonBuffer(1, new Object()));
	}

	@Test
	void freeAllReleasesOnlyTheOwnersBuffers() throws CopyBufferAllocationException
	{
		__Manager.Configure(3, 512, ImmutableList.of());
		Object job = new Object();
		Object other = new Object();
		CopyBuffer twice = __Manager.AllocateCommonBuffer(2, job);
		CopyBuffer kept = __Manager.AllocateCommonBuffer(1, other);

		__Manager.FreeAll(job);

		assertTrue(twice.IsFree());
		assertEquals(CopyBufferState.Allocated, kept.State());
	}

	@Test
	void exhaustedPoolTimesOut() throws CopyBufferAllocationException
	{
		__Manager.Configure(1, 512, ImmutableList.of());
		__Manager.AllocateCommonBuffer(1, this);
		assertThrows(CopyBufferAllocationException.class, () -> __Manager.AllocateCommonBuffer(1, this));
	}
}
