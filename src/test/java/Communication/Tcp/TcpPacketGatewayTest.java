package Communication.Tcp;

import Communication.BinaryDataFormatter;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The framing of the TCP link, seen from a client on 127.0.0.1 through the ping port (4999).
 */
class TcpPacketGatewayTest
{
	private static final int PING_PORT = 4999;

	private static TcpPacketGateway __Gateway;
	private static Socket __Client;

	@BeforeAll
	static void ConnectToPingPort() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(PING_PORT))
		{
			probe.close();
		}
		catch (IOException ex)
		{
			assumeTrue(false, "port " + PING_PORT + " is busy");
		}
		__Gateway = new TcpPacketGateway(new IDataListener()
		{
			@Override
			public void DataRecieved(DataReceivedEventObject e)
			{
			}

			@Override
			public void ConnectionEstablished()
			{
			}
		}, () -> {
			BinaryDataFormatter formatter = new BinaryDataFormatter();
			return () -> formatter;
		});
		__Gateway.Listen();
		for (int i = 0; __Client == null; i++)
		{
			try
			{
				__Client = new Socket("127.0.0.1", PING_PORT);
			}
			catch (IOException ex)
			{
				if (i == 50)
				{
					throw ex;
				}
				Thread.sleep(100);
			}
		}
		__Client.setSoTimeout(5000);
	}

	@AfterAll
	static void Stop() throws Exception
	{
		if (__Client != null)
		{
			__Client.close();
		}
		if (__Gateway != null)
		{
			__Gateway.Stop();
		}
	}

	private static byte[] Frame(int... payload)
	{
		byte[] result = new byte[6 + payload.length];
		result[0] = (byte) 0xA0;
		result[1] = (byte) payload.length;
		result[4] = (byte) 0xD0;
		result[5] = (byte) 0xF0;
		for (int i = 0; i < payload.length; i++)
		{
			result[6 + i] = (byte) payload[i];
		}
		return result;
	}

	private static void Write(int... bytes) throws IOException, InterruptedException
	{
		OutputStream output = __Client.getOutputStream();
		for (int b : bytes)
		{
			output.write(b);
		}
		output.flush();
		Thread.sleep(50);
	}

	private static byte[] ReadAnswer() throws IOException
	{
		InputStream input = __Client.getInputStream();
		return input.readNBytes(8);
	}

	@Test
	void pingPortAnswersTheDiskAndTheIscsiPing() throws IOException
	{
		__Client.getOutputStream().write(Frame(0xA0, 0xD0));
		assertArrayEquals(Frame(0xD2, 0xF8), ReadAnswer());

		__Client.getOutputStream().write(Frame(0xB1, 0xC3));
		assertArrayEquals(Frame(0xC3, 0xB1), ReadAnswer());
	}

	@Test
	void headerSurvivesASplitReadAndResynchronisesAfterABadSignatureByte() throws Exception
	{
		Write(0x55);
		Write(0xA0, 0x02, 0x00, 0x00, 0x55);
		Write(0xA0, 0x02);
		Write(0x00, 0x00, 0xD0);
		Write(0xF0, 0xA0);
		Write(0xD0);
		assertArrayEquals(Frame(0xD2, 0xF8), ReadAnswer());
	}
}
