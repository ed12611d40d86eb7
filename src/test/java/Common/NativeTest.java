package Common;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Common native library: random fill, subsequence search, entropy and LZ4 compression as
 * their callers use them.
 */
class NativeTest
{
	@Test
	void randomFillCoversExactlyTheSizeWithFreshFullEntropyData()
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect(65537);
		Native.FillRandomly(buffer, 65536);
		ByteBuffer first = ByteBuffer.allocateDirect(65536).put(buffer.duplicate().limit(65536)).clear();
		Native.FillRandomly(buffer, 65536);

		assertEquals(0, buffer.get(65536));
		assertNotEquals(first, buffer.duplicate().limit(65536));
		assertTrue(Native.CalculateEntropy(buffer, 0, 65536) > 99.5);
	}

	@Test
	void entropyIsInPercentOfEightBitsPerByte()
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
		assertEquals(0.0, Native.CalculateEntropy(buffer, 0, 1024), 1e-9);
		// Two values, equally often, in the range from 512: 1 bit of 8.
		for (int i = 512; i < 1024; i += 2)
		{
			buffer.put(i, (byte)0xFF);
		}
		assertEquals(12.5, Native.CalculateEntropy(buffer, 512, 512), 1e-9);
	}

	@Test
	void subsequenceIsFoundAtAbsoluteIndexesUpToTheLimit()
	{
		ByteBuffer data = ByteBuffer.allocateDirect(32);
		data.put(3, (byte)'E').put(4, (byte)'x');
		data.put(20, (byte)'E').put(21, (byte)'x');
		data.put(28, (byte)'E').put(29, (byte)'x');
		ByteBuffer exif = ByteBuffer.allocateDirect(2).put("Ex".getBytes(StandardCharsets.US_ASCII));
		data.position(10).limit(25);

		assertEquals(3, Native.FindSubsequence(data, 0, exif));
		assertEquals(20, Native.FindSubsequence(data, 4, exif));
		assertEquals(-1, Native.FindSubsequence(data, 21, exif));
	}

	@Test
	void lz4GivesZeroUnlessTheDataFitsTheWantedPercent()
	{
		ByteBuffer source = ByteBuffer.allocateDirect(4096);
		ByteBuffer destination = ByteBuffer.allocateDirect(4096);
		int compressed = Native.CompressBufferLZ4(source, 4096, destination, 75);
		assertTrue(compressed > 0 && compressed < 4096 * 75 / 100);

		Native.FillRandomly(source, 4096);
		assertEquals(0, Native.CompressBufferLZ4(source, 4096, destination, 75));
	}
}
