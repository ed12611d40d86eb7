package desktopClient;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommunicationConstants;
import Communication.DataPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Stand-in for the desktop client (another program, not in this project): connects to every socket
 * the unit waits on before it counts the client as connected (the command sockets, the reverse and
 * large sockets, notify and GPIO), sends one command by its token with controller, channel and device
 * indexes and its parameters as a generic packet (BinaryDataFormatter), and prints the decoded reply.
 * <p>
 * java -cp target/ds-ethernet-1.0.0-jar-with-dependencies.jar desktopClient.DesktopClient
 * [-host H] TOKEN CONTROLLER CHANNEL DEVICE [PARAMETER...]
 * <p>
 * A parameter is TYPE:VALUE, TYPE one of byte, short, int, long, bool, str, or enum (VALUE the enum
 * class's name, a dot and the constant, e.g. enum:DalmeTix.Enums.ATADeviceLocation.dlMaster).
 */
public final class DesktopClient
{
	private static final int TIMEOUT_MS = 120000;

	public static void main(String[] args) throws Exception
	{
		String host = "172.30.9.2";
		int first = 0;
		if (args.length > 1 && args[0].equals("-host"))
		{
			host = args[1];
			first = 2;
		}
		if (args.length - first < 4)
		{
			System.err.println("usage: DesktopClient [-host H] TOKEN CONTROLLER CHANNEL DEVICE [TYPE:VALUE...]");
			System.exit(2);
		}
		Object[] parameters = new Object[args.length - first - 4];
		for (int i = 0; i < parameters.length; i++)
		{
			parameters[i] = Parse(args[first + 4 + i]);
		}
		CommandPacket command = new CommandPacket(args[first], Byte.parseByte(args[first + 1]),
				Byte.parseByte(args[first + 2]), Byte.parseByte(args[first + 3]), false, parameters);
		System.out.println(Dump(Send(host, command)));
	}

	/**
	 * Connects to the unit, sends command on the first command socket and returns the answer.
	 */
	public static CommandPacket Send(String host, CommandPacket command) throws Exception
	{
		ArrayList<Socket> sockets = new ArrayList<>();
		try
		{
			Connect(sockets, host, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_PORT, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT);
			Connect(sockets, host, CommunicationConstants.DEFAULT_SERVER_CLIENT_PORT, CommunicationConstants.DEFAULT_RECEIVE_SOCKET_COUNT);
			Connect(sockets, host, CommunicationConstants.DEFAULT_LARGE_PORT, CommunicationConstants.LARGE_SOCKET_COUNT);
			Connect(sockets, host, CommunicationConstants.ISCSI_LARGE_DATA_PORT, CommunicationConstants.ISCSI_LARGE_SOCKET_COUNT);
			Connect(sockets, host, CommunicationConstants.DEFAULT_NOTIFY_PORT, 1);
			Connect(sockets, host, CommunicationConstants.DEFAULT_GPIO_PORT, 1);
			Socket socket = sockets.get(0);
			socket.setSoTimeout(TIMEOUT_MS);
			BinaryDataFormatter formatter = new BinaryDataFormatter();
			DataPacket packet = new CommandPacketAdapter().TransformToDataPacket(command);
			Write(socket.getOutputStream(), formatter.Serialize(packet));
			byte[] answer = Read(new DataInputStream(socket.getInputStream()));
			return new CommandPacketAdapter().TransformToCommandPacket(formatter.Deserialize(answer));
		}
		finally
		{
			for (Socket socket : sockets)
			{
				socket.close();
			}
		}
	}

	private static void Connect(ArrayList<Socket> sockets, String host, int firstPort, int count) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			IOException last = null;
			for (int attempt = 0; attempt < 100; attempt++)
			{
				try
				{
					sockets.add(new Socket(host, firstPort + i));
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
	private static void Write(OutputStream output, byte[] payload) throws IOException
	{
		int length = payload.length;
		output.write(new byte[] { (byte) 0xa0, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) 0xd0, (byte) 0xf0 });
		output.write(payload);
		output.flush();
	}

	private static byte[] Read(DataInputStream input) throws IOException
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
