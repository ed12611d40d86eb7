package desktopClient;

import Communication.BinaryDataFormatter;
import io.airlift.compress.lz4.Lz4Decompressor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The desktop client's remote target of an imaging job (part of its stand-in): a local file. One
 * thread a large-data socket reads the unit's SLD packets (LargeDataSender: result, LBA, count, long
 * result, status, error, compressed flag, then the block's bytes) and writes each block's bytes into
 * the file at the block's offset; Written waits until the block of a WRT has come. A compressed block
 * (after SWITCH_COMPRESSION) is an LZ4 block without a header, as the unit's CopyBufferManager
 * .AllocateCompressedBuffer makes it (Common.Native.CompressBufferLZ4), of the block's count sectors.
 */
public final class RemoteTargetFile
{
	private static final int SECTOR_SIZE = 512;

	private final RandomAccessFile __File;
	/** LBA of each block written and not yet asked for by WRT, to its sector count. */
	private final Map<Long, Integer> __Written = new HashMap<>();
	private int __CompressedBlocks;

	RemoteTargetFile(List<Socket> largeSockets, String fileName) throws IOException
	{
		__File = new RandomAccessFile(fileName, "rw");
		for (Socket socket : largeSockets)
		{
			Thread reader = new Thread(() -> Receive(socket), "RemoteTargetFile: " + socket.getPort());
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Waits (up to timeoutMs) until the block at lba of count sectors is in the file; false when it
	 * has not come.
	 */
	public synchronized boolean Written(long lba, long count, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!__Written.containsKey(lba) || __Written.get(lba) != count)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				return false;
			}
			wait(left);
		}
		__Written.remove(lba);
		return true;
	}

	/** How many of the blocks came compressed. */
	public synchronized int CompressedBlocks()
	{
		return __CompressedBlocks;
	}

	private void Receive(Socket socket)
	{
		BinaryDataFormatter formatter = new BinaryDataFormatter();
		try
		{
			DataInputStream input = new DataInputStream(socket.getInputStream());
			while (true)
			{
				byte[] packet = DesktopClient.Read(input);
				formatter.DeserializeBaseData(packet);
				formatter.TakeByte(packet);
				long lba = formatter.TakeLongBytes(packet);
				int count = formatter.TakeIntegerBytes(packet);
				formatter.TakeLongBytes(packet);
				formatter.TakeByte(packet);
				formatter.TakeByte(packet);
				boolean compressed = formatter.TakeBoolean(packet);
				int size = formatter.TakeIntegerBytes(packet);
				byte[] data = packet;
				int offset = formatter.DeserializationCursor();
				if (compressed)
				{
					data = new byte[count * SECTOR_SIZE];
					size = new Lz4Decompressor().decompress(packet, offset, size, data, 0, data.length);
					offset = 0;
				}
				synchronized (this)
				{
					__File.seek(lba * SECTOR_SIZE);
					__File.write(data, offset, size);
					__CompressedBlocks += compressed ? 1 : 0;
					__Written.put(lba, count);
					notifyAll();
				}
			}
		}
		catch (IOException e)
		{
			// the connection is closed: the job or the client has ended
		}
	}
}
