package imageFiles.ewf.zlib;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZlibCall native library as JniZlib calls it: lengths in and out through a little-endian
 * 8-byte buffer.
 */
class NativeTest
{
	private static final int Z_OK = 0;
	private static final int Z_BUF_ERROR = -5;

	@Test
	void compressedDataUncompressesToTheSource()
	{
		byte[] text = "EWF chunk, EWF chunk, EWF chunk, EWF chunk.".getBytes(StandardCharsets.US_ASCII);
		ByteBuffer source = ByteBuffer.allocateDirect(text.length).put(text).flip();
		ByteBuffer compressed = ByteBuffer.allocateDirect((int)Native.INSTANCE.CompressBound(text.length));
		ByteBuffer length = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, compressed.capacity());

		assertEquals(Z_OK, Native.INSTANCE.Compress2(compressed, length, source, text.length, (byte)9));
		int compressedSize = (int)length.getLong(0);
		assertTrue(compressedSize < text.length);

		ByteBuffer restored = ByteBuffer.allocateDirect(text.length);
		length.putLong(0, restored.capacity());
		assertEquals(Z_OK, Native.INSTANCE.Uncompress(restored, length, compressed, compressedSize));
		assertEquals(text.length, length.getLong(0));
		assertEquals(source, restored);

		// A destination too small for the data is reported, not overrun.
		length.putLong(0, 4);
		assertEquals(Z_BUF_ERROR, Native.INSTANCE.Uncompress(restored, length, compressed, compressedSize));
	}

	@Test
	void adler32IsZlibs()
	{
		byte[] text = "Wikipedia".getBytes(StandardCharsets.US_ASCII);
		ByteBuffer source = ByteBuffer.allocateDirect(text.length).put(text).flip();
		assertEquals(0x11E60398, Native.INSTANCE.Adler32(1, source, text.length));
	}
}
