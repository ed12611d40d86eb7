package desktopClient;

import Communication.BinaryDataFormatter;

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
 * the file at the block's offset; Written waits until the block of a WRT has come.
 */
public final class RemoteTargetFile
{
	private static final int SECTOR_SIZE = 512;

	private final RandomAccessFile __File;
	/** LBA of each block written and not yet asked for by WRT, to its sector count. */
	private final Map<Long, Integer> __Written = new HashMap<>();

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
				if (formatter.TakeBoolean(packet))
				{
					throw new IOException("compressed blocks are not written");
				}
				int size = formatter.TakeIntegerBytes(packet);
				synchronized (this)
				{
					__File.seek(lba * SECTOR_SIZE);
					__File.write(packet, formatter.DeserializationCursor(), size);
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
