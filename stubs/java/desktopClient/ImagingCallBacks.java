package desktopClient;

import Common.Block;
import Common.ByteArrayList;
import Common.Enums.DiskResult;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.DataPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The desktop client's side of an imaging job (part of its stand-in): one thread a reverse socket
 * reads the unit's calls to the client and answers them in the form the unit's readers expect.
 * The client's map of the source is the runs of LBAs still to image: FNB gets the first run at or
 * after the cursor (before it, in reverse), cut to the cursor's count (LBA -1 when none is left),
 * BP of a block read without error takes it off the map, OPTNP, IIIC (connected), WE (go on) and
 * the other calls with an answer get theirs; NGP, ODC, OJ and IBGF, which the unit sends without
 * waiting, get none. WaitFor returns the first call of a token, e.g. IF at the job's end. WRT
 * (write remote targets) gets Ok for the remote target once its block is in the client's
 * RemoteTargetFile (Error when it has not come). RCD (read a client device, one mapped with MCD) gets
 * the block's bytes from the client's device file (512-byte sectors; none past its end, no data
 * without a file).
 */
public final class ImagingCallBacks
{
	private static final Set<String> WITHOUT_ANSWER = Set.of("NGP", "ODC", "OJ", "IBGF");

	/** First LBA of each run still to image to its last LBA. */
	private final TreeMap<Long, Long> __Left = new TreeMap<>();
	private final Map<String, CommandPacket> __Received = new TreeMap<>();
	private final RemoteTargetFile __RemoteTarget;
	private final RandomAccessFile __ClientDevice;

	ImagingCallBacks(List<Socket> reverseSockets, long firstLba, long lastLba, RemoteTargetFile remoteTarget, RandomAccessFile clientDevice)
	{
		if (firstLba <= lastLba)
		{
			__Left.put(firstLba, lastLba);
		}
		__RemoteTarget = remoteTarget;
		__ClientDevice = clientDevice;
		for (Socket socket : reverseSockets)
		{
			Thread reader = new Thread(() -> Answer(socket), "ImagingCallBacks: " + socket.getPort());
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Waits for the unit's first call of token and returns it (decoded when it comes as a generic packet).
	 */
	public synchronized CommandPacket WaitFor(String token) throws InterruptedException
	{
		while (!__Received.containsKey(token))
		{
			wait();
		}
		return __Received.get(token);
	}

	/** How many LBAs of the map are not imaged yet. */
	public synchronized long Left()
	{
		long left = 0;
		for (Map.Entry<Long, Long> run : __Left.entrySet())
		{
			left += run.getValue() - run.getKey() + 1;
		}
		return left;
	}

	/** How many blocks of the remote target came compressed (after SWITCH_COMPRESSION). */
	public int CompressedBlocks()
	{
		return __RemoteTarget == null ? 0 : __RemoteTarget.CompressedBlocks();
	}

	private void Answer(Socket socket)
	{
		BinaryDataFormatter formatter = new BinaryDataFormatter();
		try
		{
			DataInputStream input = new DataInputStream(socket.getInputStream());
			OutputStream output = socket.getOutputStream();
			while (true)
			{
				byte[] call = DesktopClient.Read(input);
				DataPacket base = formatter.DeserializeBaseData(call);
				String token = base.CommandName();
				ByteArrayList answer = new ByteArrayList(false);
				formatter.SerializeBaseData(token, base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), false, answer);
				CommandPacket received = new CommandPacket(token, base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), false, new Object[0]);
				switch (token)
				{
					case "FNB":
						long[] block = FindNextBlock(formatter.TakeLongBytes(call), formatter.TakeLongBytes(call), formatter.TakeBoolean(call));
						answer.Add(formatter.Serialize(block[0]));
						answer.Add(formatter.Serialize(block[1]));
						break;
					case "BP":
						DiskResult result = DiskResult.values()[formatter.TakeByte(call)];
						formatter.TakeByte(call);
						BlockProcessed(result, formatter.TakeLongBytes(call), formatter.TakeLongBytes(call));
						answer = null;
						break;
					case "NGP":
						// target number, progress, required size
						received = new CommandPacket(token, base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), false,
								new Object[] { formatter.TakeByte(call), formatter.TakeByte(call), formatter.TakeLongBytes(call) });
						answer = null;
						break;
					case "IIIC":
						answer.Add((byte) 1);
						break;
					case "OPTNP":
						break;
					case "WRT":
						boolean written = __RemoteTarget != null && __RemoteTarget.Written(formatter.TakeLongBytes(call), formatter.TakeLongBytes(call), 60000);
						answer.Add(formatter.Serialize(1));
						answer.Add((byte) (written ? DiskResult.Ok : DiskResult.Error).ordinal());
						break;
					case "RCD":
						received = new CommandPacketAdapter().TransformToCommandPacket(formatter.Deserialize(call));
						byte[] data = ReadClientDevice((Block) received.Parameters()[0]);
						answer.Add(formatter.Serialize(data.length));
						answer.Add(data);
						break;
					default:
						received = new CommandPacketAdapter().TransformToCommandPacket(formatter.Deserialize(call));
						answer = null;
						break;
				}
				if (!WITHOUT_ANSWER.contains(token))
				{
					Object[] parameters = token.equals("WE") ? new Object[] { true } : new Object[0];
					DesktopClient.Write(output, answer != null ? answer.ToArray() : formatter.Serialize(new CommandPacketAdapter()
							.TransformToDataPacket(new CommandPacket(token, base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), false, parameters))));
				}
				synchronized (this)
				{
					__Received.putIfAbsent(token, received);
					notifyAll();
				}
			}
		}
		catch (IOException | ClassNotFoundException | InterruptedException e)
		{
			// the connection is closed: the job or the client has ended
		}
	}

	private byte[] ReadClientDevice(Block block) throws IOException
	{
		if (__ClientDevice == null)
		{
			return new byte[0];
		}
		synchronized (__ClientDevice)
		{
			long offset = block.LBA() * 512;
			byte[] data = new byte[(int) Math.max(0, Math.min(block.Count() * 512, __ClientDevice.length() - offset))];
			__ClientDevice.seek(offset);
			__ClientDevice.readFully(data);
			return data;
		}
	}

	private synchronized long[] FindNextBlock(long lba, long count, boolean isReverseDirection)
	{
		if (isReverseDirection)
		{
			Map.Entry<Long, Long> run = __Left.floorEntry(lba - 1);
			if (run == null)
			{
				return new long[] { -1, 0 };
			}
			long last = Math.min(run.getValue(), lba - 1);
			long first = Math.max(run.getKey(), last - count + 1);
			return new long[] { first, last - first + 1 };
		}
		Map.Entry<Long, Long> run = __Left.floorEntry(lba);
		if (run == null || run.getValue() < lba)
		{
			run = __Left.ceilingEntry(lba);
		}
		if (run == null)
		{
			return new long[] { -1, 0 };
		}
		long first = Math.max(run.getKey(), lba);
		return new long[] { first, Math.min(count, run.getValue() - first + 1) };
	}

	private synchronized void BlockProcessed(DiskResult result, long lba, long count)
	{
		if (result != DiskResult.Ok)
		{
			return;
		}
		long last = lba + count - 1;
		Map.Entry<Long, Long> run = __Left.floorEntry(last);
		while (run != null && run.getValue() >= lba)
		{
			__Left.remove(run.getKey());
			if (run.getKey() < lba)
			{
				__Left.put(run.getKey(), lba - 1);
			}
			if (run.getValue() > last)
			{
				__Left.put(last + 1, run.getValue());
			}
			run = __Left.floorEntry(last);
		}
	}
}
