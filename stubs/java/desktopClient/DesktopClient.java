package desktopClient;

import Common.ByteArrayList;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommunicationConstants;
import Communication.DataPacket;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;

/**
 * Stand-in for the desktop client (another program, not in this project): connects to every socket
 * the unit waits on before it counts the client as connected (the command sockets, the reverse and
 * large sockets, notify and GPIO) and the information socket (RSS goes there, INFORMATION_TOKENS),
 * sends commands by their token with controller, channel and device indexes and their parameters,
 * and prints the decoded reply. A token that the unit reads in its
 * quick form (QUICK_TOKENS, the ones CommandPacketRouter.QuickCommandReceived takes) goes as the base
 * data followed by each parameter's bare bytes in the order the unit reads them; the others go as a
 * generic packet (BinaryDataFormatter).
 * <p>
 * java -cp target/ds-ethernet-1.0.0-jar-with-dependencies.jar desktopClient.DesktopClient
 * [-host H] [-reply TYPE,...] [-image FIRST,LAST [-remote FILE]] [-device FILE] [-notify MS] TOKEN CONTROLLER CHANNEL DEVICE [PARAMETER...]
 * <p>
 * A parameter is TYPE:VALUE, TYPE one of byte, short, int, long, bool, char, str, bytes (hexadecimal),
 * strs, ints, longs or bools (a String[], int[], long[] or boolean[], comma-separated, empty
 * for none), enum (VALUE the enum class's
 * name, a dot and the constant, e.g. enum:DalmeTix.Enums.ATADeviceLocation.dlMaster) or json (VALUE a
 * class name, = and the JSON of its fields, e.g. the imaging settings of IP), or null: (no value). A quick reply has no
 * types in it: -reply names its fields' types (byte, short, int, long, bool, str, bytes, enum);
 * without it the bytes after the base data are printed as they are. A token of NO_REPLY_TOKENS is sent
 * without waiting. With -image the client answers the unit's calls back for an imaging job
 * (ImagingCallBacks) over LBAs FIRST to LAST until IF comes, and sends each line of its standard input
 * ([-reply TYPE,...] TOKEN CONTROLLER CHANNEL DEVICE [PARAMETER...]) meanwhile; with -remote the job's
 * remote target is the local FILE (RemoteTargetFile). With -device the client answers the unit's reads of
 * a client device (RCD, after MCD) from the local FILE, and, without -image, sends its standard input's
 * lines until it ends. With -notify it then prints the notifications the
 * unit sends (such as CDR, data on the serial port) until none has come for MS milliseconds.
 */
public final class DesktopClient implements AutoCloseable
{
	private static final int TIMEOUT_MS = 120000;

	/** The tokens the unit reads in the quick form. */
	public static final Set<String> QUICK_TOKENS = Set.of("F_FE_R", "MS_FR", "F_SF_R", "F_COMP_R", "F_CALC_HASH_RES",
			"JSB", "FLUSH_WW_RES", "GLSFHV", "MS_END", "IFL", "IFE", "IFA", "AFFA", "AFFR", "SGCCS", "S_GL", "GUS", "LFOT",
			"SVC", "2", "9", "PBIWQ", "GR", "GW", "COPFOT", "CEWFOT", "OEFOT", "OEEFOT", "CFOTC", "GSFM", "RS", "RSI", "PAC",
			"PAC48", "PACWUTS", "CBWP", "SEWP", "MS_START", "VRE", "GEWFIS", "REWFI", "L01WF", "SCRIPT_UPDATE_DISKSENSE_IP",
			"DISKSENSE2_UPDATE_FIRMWARE_START", "DISKSENSE2_UPDATE_FIRMWARE_CHUNK", "DISKSENSE2_UPDATE_FIRMWARE_FINISH");

	/** The tokens the unit answers with nothing (CommandPacketRouter.Route leaves their response null). */
	public static final Set<String> NO_REPLY_TOKENS = Set.of("AO", "CAO", "SBOS", "STOP_CALC_HASH_SEG", "RSC", "SSHN", "SSL",
			"SCRIPT_UPDATE_DISKSENSE_IP", "DISKSENSE2_UPDATE_FIRMWARE_FINISH");

	/** The tokens sent on the information socket, which RSS leaves connected while it drops the others. */
	public static final Set<String> INFORMATION_TOKENS = Set.of("RSS");

	private final ArrayList<Socket> __Sockets = new ArrayList<>();
	private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
	private Socket __Notify;

	public static void main(String[] args) throws Exception
	{
		String host = "172.30.9.2";
		String[] reply = null;
		String[] image = null;
		String remote = null;
		String device = null;
		int notify = 0;
		int first = 0;
		while (args.length > first + 1 && args[first].startsWith("-"))
		{
			if (args[first].equals("-host"))
			{
				host = args[first + 1];
			}
			else if (args[first].equals("-image"))
			{
				image = args[first + 1].split(",");
			}
			else if (args[first].equals("-remote"))
			{
				remote = args[first + 1];
			}
			else if (args[first].equals("-device"))
			{
				device = args[first + 1];
			}
			else if (args[first].equals("-notify"))
			{
				notify = Integer.parseInt(args[first + 1]);
			}
			else
			{
				reply = args[first + 1].split(",");
			}
			first += 2;
		}
		if (args.length - first < 4)
		{
			System.err.println("usage: DesktopClient [-host H] [-reply TYPE,...] [-image FIRST,LAST [-remote FILE]] [-device FILE] [-notify MS] TOKEN CONTROLLER CHANNEL DEVICE [TYPE:VALUE...]");
			System.exit(2);
		}
		Object[] parameters = new Object[args.length - first - 4];
		for (int i = 0; i < parameters.length; i++)
		{
			parameters[i] = Parse(args[first + 4 + i]);
		}
		CommandPacket command = new CommandPacket(args[first], Byte.parseByte(args[first + 1]),
				Byte.parseByte(args[first + 2]), Byte.parseByte(args[first + 3]), false, parameters);
		try (DesktopClient client = new DesktopClient(host))
		{
			ImagingCallBacks callBacks = image == null && device == null ? null
					: client.AnswerImaging(image == null ? 0 : Long.parseLong(image[0]), image == null ? -1 : Long.parseLong(image[1]), remote, device);
			CommandPacket answer = QUICK_TOKENS.contains(command.CommandName()) ? client.SendQuick(command, reply) : client.Send(command);
			if (answer != null)
			{
				System.out.println(Dump(answer));
			}
			if (callBacks != null && image == null)
			{
				SendLines(client);
			}
			else if (callBacks != null)
			{
				Thread lines = new Thread(() -> SendLines(client), "DesktopClient: standard input");
				lines.setDaemon(true);
				lines.start();
				System.out.println(Dump(callBacks.WaitFor("IF")) + "\nnot imaged: " + callBacks.Left()
						+ (remote != null ? "\ncompressed blocks: " + callBacks.CompressedBlocks() : ""));
			}
			for (CommandPacket notification; notify > 0 && (notification = client.Notification(notify)) != null; )
			{
				System.out.println("notification: " + Dump(notification));
			}
		}
	}

	/**
	 * Sends each line of the standard input ([-reply TYPE,...] TOKEN CONTROLLER CHANNEL DEVICE [TYPE:VALUE...])
	 * on the client's connection and prints its reply, so that commands reach the unit while an imaging job
	 * holds the connection (the unit takes one client at a time).
	 */
	private static void SendLines(DesktopClient client)
	{
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			for (String line = input.readLine(); line != null; line = input.readLine())
			{
				String[] words = line.trim().split("\\s+");
				int first = words[0].equals("-reply") ? 2 : 0;
				if (words.length - first < 4)
				{
					continue;
				}
				Object[] parameters = new Object[words.length - first - 4];
				for (int i = 0; i < parameters.length; i++)
				{
					parameters[i] = Parse(words[first + 4 + i]);
				}
				CommandPacket command = new CommandPacket(words[first], Byte.parseByte(words[first + 1]),
						Byte.parseByte(words[first + 2]), Byte.parseByte(words[first + 3]), false, parameters);
				CommandPacket answer = QUICK_TOKENS.contains(command.CommandName())
						? client.SendQuick(command, first == 2 ? words[1].split(",") : null) : client.Send(command);
				System.out.println(answer != null ? Dump(answer) : command.CommandName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Connects to all the unit's sockets for its client, as the client does.
	 */
	public DesktopClient(String host) throws Exception
	{
		try
		{
			Connect(host, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT);
			Connect(host, CommunicationConstants.DEFAULT_SERVER_CLIENT_PORT, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT);
			Connect(host, CommunicationConstants.DEFAULT_LARGE_PORT, CommunicationConstants.LARGE_SOCKET_COUNT);
			Connect(host, CommunicationConstants.ISCSI_LARGE_DATA_PORT, CommunicationConstants.ISCSI_LARGE_SOCKET_COUNT);
			Connect(host, CommunicationConstants.DEFAULT_NOTIFY_PORT, 1);
			__Notify = __Sockets.get(__Sockets.size() - 1);
			Connect(host, CommunicationConstants.DEFAULT_GPIO_PORT, 1);
			Connect(host, CommunicationConstants.DEFAULT_INFORMATION_PORT, 1);
			__Sockets.get(0).setSoTimeout(TIMEOUT_MS);
			__Sockets.get(__Sockets.size() - 1).setSoTimeout(TIMEOUT_MS);
		}
		catch (Exception e)
		{
			close();
			throw e;
		}
	}

	/**
	 * Connects to the unit, sends command as a generic packet on the first command socket and returns the answer.
	 */
	public static CommandPacket Send(String host, CommandPacket command) throws Exception
	{
		try (DesktopClient client = new DesktopClient(host))
		{
			return client.Send(command);
		}
	}

	/**
	 * Sends command as a generic packet and returns the answer (null, without waiting, for NO_REPLY_TOKENS).
	 */
	public CommandPacket Send(CommandPacket command) throws Exception
	{
		DataPacket packet = new CommandPacketAdapter().TransformToDataPacket(command);
		if (NO_REPLY_TOKENS.contains(command.CommandName()))
		{
			Write(__Sockets.get(0).getOutputStream(), __Formatter.Serialize(packet));
			return null;
		}
		byte[] answer = Exchange(__Formatter.Serialize(packet), INFORMATION_TOKENS.contains(command.CommandName()));
		return new CommandPacketAdapter().TransformToCommandPacket(__Formatter.Deserialize(answer));
	}


	/**
	 * Sends command in the quick form (each parameter's bytes, no types) and returns the answer with its
	 * fields read as replyTypes name them (one byte[] with the rest when replyTypes is null; the message
	 * when the unit answers with an exception).
	 */
	public CommandPacket SendQuick(CommandPacket command, String... replyTypes) throws Exception
	{
		ByteArrayList request = new ByteArrayList(false);
		__Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
				command.DeviceIndex(), false, request);
		for (Object parameter : command.Parameters())
		{
			request.Add(QuickBytes(parameter));
		}
		if (NO_REPLY_TOKENS.contains(command.CommandName()))
		{
			Write(__Sockets.get(0).getOutputStream(), request.ToArray());
			return null;
		}
		byte[] answer = Exchange(request.ToArray(), false);
		__Formatter.Reinitialize();
		DataPacket base = __Formatter.DeserializeBaseData(answer);
		if (base.IsException())
		{
			replyTypes = new String[] { "str" };
		}
		Object[] fields;
		if (replyTypes == null)
		{
			fields = new Object[] { Arrays.copyOfRange(answer, __Formatter.DeserializationCursor(), answer.length) };
		}
		else
		{
			fields = new Object[replyTypes.length];
			for (int i = 0; i < fields.length; i++)
			{
				fields[i] = Take(replyTypes[i], answer);
			}
		}
		return new CommandPacket(base.CommandName(), base.ControllerIndex(), base.ChannelIndex(), base.DeviceIndex(), base.IsException(), fields);
	}

	/**
	 * The next notification the unit sends on the notify socket, or null when none comes within timeoutMs.
	 */
	public CommandPacket Notification(int timeoutMs) throws Exception
	{
		__Notify.setSoTimeout(timeoutMs);
		try
		{
			return new CommandPacketAdapter().TransformToCommandPacket(__Formatter.Deserialize(Read(new DataInputStream(__Notify.getInputStream()))));
		}
		catch (SocketTimeoutException e)
		{
			return null;
		}
	}

	/**
	 * Starts answering the unit's calls back to the client for an imaging job whose map holds the
	 * LBAs firstLba to lastLba still to image.
	 */
	public ImagingCallBacks AnswerImaging(long firstLba, long lastLba)
	{
		return new ImagingCallBacks(__Sockets.subList(CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT,
				2 * CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT), firstLba, lastLba, null, null);
	}

	/**
	 * The same, with the remote target of the job a local file (null: none), written from the large-data sockets.
	 */
	public ImagingCallBacks AnswerImaging(long firstLba, long lastLba, String remoteTargetFile) throws IOException
	{
		return AnswerImaging(firstLba, lastLba, remoteTargetFile, null);
	}

	/**
	 * The same, with the unit's reads of a client device (RCD) answered from a local file (null: none).
	 */
	public ImagingCallBacks AnswerImaging(long firstLba, long lastLba, String remoteTargetFile, String clientDeviceFile) throws IOException
	{
		int large = 2 * CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT;
		return new ImagingCallBacks(__Sockets.subList(CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT, large), firstLba, lastLba,
				remoteTargetFile == null ? null : new RemoteTargetFile(__Sockets.subList(large, large
						+ CommunicationConstants.LARGE_SOCKET_COUNT + CommunicationConstants.ISCSI_LARGE_SOCKET_COUNT), remoteTargetFile),
				clientDeviceFile == null ? null : new RandomAccessFile(clientDeviceFile, "r"));
	}

	private byte[] QuickBytes(Object parameter)
	{
		if (parameter instanceof Byte)
		{
			return new byte[] { (Byte) parameter };
		}
		if (parameter instanceof Boolean)
		{
			return new byte[] { (byte) ((Boolean) parameter ? 1 : 0) };
		}
		if (parameter instanceof String)
		{
			return __Formatter.SerializeName((String) parameter);
		}
		if (parameter instanceof byte[])
		{
			byte[] bytes = (byte[]) parameter;
			byte[] result = Arrays.copyOf(__Formatter.Serialize(bytes.length), 4 + bytes.length);
			System.arraycopy(bytes, 0, result, 4, bytes.length);
			return result;
		}
		if (parameter instanceof Enum)
		{
			return __Formatter.Serialize((Enum<?>) parameter, parameter.getClass());
		}
		return __Formatter.Serialize(parameter);
	}

	private Object Take(String type, byte[] answer) throws Exception
	{
		switch (type)
		{
			case "byte":
				return __Formatter.TakeByte(answer);
			case "bool":
				return __Formatter.TakeBoolean(answer);
			case "short":
				return __Formatter.TakeShortBytes(answer);
			case "int":
				return __Formatter.TakeIntegerBytes(answer);
			case "long":
				return __Formatter.TakeLongBytes(answer);
			case "str":
				return __Formatter.TakeString(answer);
			case "bytes":
				return __Formatter.TakeByteArray(answer);
			case "enum":
				return __Formatter.TakeEnum(answer);
			default:
				throw new IllegalArgumentException("unknown reply type: " + type);
		}
	}

	private byte[] Exchange(byte[] request, boolean information) throws IOException
	{
		Socket socket = __Sockets.get(information ? __Sockets.size() - 1 : 0);
		Write(socket.getOutputStream(), request);
		return Read(new DataInputStream(socket.getInputStream()));
	}

	@Override
	public void close() throws IOException
	{
		for (Socket socket : __Sockets)
		{
			socket.close();
		}
	}

	private void Connect(String host, int firstPort, int count) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			IOException last = null;
			for (int attempt = 0; attempt < 100; attempt++)
			{
				try
				{
					__Sockets.add(new Socket(host, firstPort + i));
					last = null;
					break;
				}
				catch (IOException e)
				{
					last = e;
					Thread.sleep(100);
				}
			}
			if (last != null)
			{
				throw last;
			}
		}
	}

	// The gateway's frame: a0, the length in three bytes (low first), d0 f0, then the payload.
	static void Write(OutputStream output, byte[] payload) throws IOException
	{
		int length = payload.length;
		output.write(new byte[] { (byte) 0xa0, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) 0xd0, (byte) 0xf0 });
		output.write(payload);
		output.flush();
	}

	static byte[] Read(DataInputStream input) throws IOException
	{
		byte[] header = new byte[6];
		input.readFully(header);
		if (header[0] != (byte) 0xa0 || header[4] != (byte) 0xd0 || header[5] != (byte) 0xf0)
		{
			throw new IOException("not a packet header");
		}
		byte[] payload = new byte[(header[1] & 0xff) | (header[2] & 0xff) << 8 | (header[3] & 0xff) << 16];
		input.readFully(payload);
		return payload;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object Parse(String parameter) throws Exception
	{
		int colon = parameter.indexOf(':');
		String type = parameter.substring(0, colon);
		String value = parameter.substring(colon + 1);
		switch (type)
		{
			case "byte":
				return Byte.parseByte(value);
			case "short":
				return Short.parseShort(value);
			case "int":
				return Integer.parseInt(value);
			case "long":
				return Long.parseLong(value);
			case "bool":
				return Boolean.parseBoolean(value);
			case "str":
				return value;
			case "strs":
				return value.isEmpty() ? new String[0] : value.split(",", -1);
			case "char":
				return value.charAt(0);
			case "null":
				return null;
			case "bytes":
				return HexFormat.of().parseHex(value);
			case "longs":
				return Arrays.stream(value.split(",")).mapToLong(Long::parseLong).toArray();
			case "bools":
				String[] items = value.split(",");
				boolean[] flags = new boolean[items.length];
				for (int i = 0; i < items.length; i++)
				{
					flags[i] = Boolean.parseBoolean(items[i]);
				}
				return flags;
			case "json":
				int equals = value.indexOf('=');
				return new Gson().fromJson(value.substring(equals + 1), Class.forName(value.substring(0, equals)));
			case "ints":
				return value.isEmpty() ? new int[0] : Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
			case "enum":
				int dot = value.lastIndexOf('.');
				return Enum.valueOf((Class) Class.forName(value.substring(0, dot)), value.substring(dot + 1));
			default:
				throw new IllegalArgumentException("unknown parameter type: " + type);
		}
	}

	/**
	 * The answer as text: token, indexes, exception flag and each parameter with its fields.
	 */
	public static String Dump(CommandPacket answer)
	{
		StringBuilder text = new StringBuilder(answer.CommandName() + " " + answer.ControllerIndex() + " "
				+ answer.ChannelIndex() + " " + answer.DeviceIndex() + (answer.IsException() ? " exception" : ""));
		for (Object parameter : answer.Parameters())
		{
			text.append('\n');
			Dump(parameter, "  ", text);
		}
		return text.toString();
	}

	private static void Dump(Object value, String indent, StringBuilder text)
	{
		if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean
				|| value instanceof Enum || value instanceof Character || value.getClass().getName().startsWith("java."))
		{
			text.append(indent).append(value);
			return;
		}
		if (value instanceof byte[])
		{
			byte[] bytes = (byte[]) value;
			text.append(indent).append("byte[").append(bytes.length).append(']');
			for (int i = 0; i < bytes.length; i++)
			{
				text.append(i % 32 == 0 ? "\n" + indent + "  " : " ").append(String.format("%02x", bytes[i]));
			}
			return;
		}
		if (value.getClass().isArray())
		{
			int length = Array.getLength(value);
			text.append(indent).append(value.getClass().getComponentType().getSimpleName()).append('[').append(length).append(']');
			for (int i = 0; i < length; i++)
			{
				text.append('\n');
				Dump(Array.get(value, i), indent + "  ", text);
			}
			return;
		}
		text.append(indent).append(value.getClass().getSimpleName());
		for (Class type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}
				text.append('\n').append(indent).append("  ").append(field.getName()).append(':');
				try
				{
					field.setAccessible(true);
					StringBuilder fieldText = new StringBuilder();
					Dump(field.get(value), indent + "    ", fieldText);
					text.append(fieldText.indexOf("\n") < 0 ? " " + fieldText.toString().trim() : "\n" + fieldText);
				}
				catch (RuntimeException | IllegalAccessException e)
				{
					text.append(" ?");
				}
			}
		}
	}
}
