package FileSystems;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Fs native library: the PBKDF2 and XTS-AES-256 steps that VeraCrypt volumes use.
 */
class NativeTest
{
	private static ByteBuffer Direct(byte[] bytes)
	{
		return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
	}

	private static byte[] Bytes(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	@Test
	void pbkdf2HmacSha512GivesTheKnownKey()
	{
		ByteBuffer key = ByteBuffer.allocateDirect(64);
		Native.DeriveKeySHA512(Direct("password".getBytes(StandardCharsets.US_ASCII)),
				Direct("salt".getBytes(StandardCharsets.US_ASCII)), 1, key);
		assertEquals("867f70cf1ade02cff3752599a3a53dc4af34c7a669815ae5d513554e1c8cf252"
				+ "c02d470a285a0501bad999bfe943c08f050235d7d68b1da55e63f73b60a57fce", HexFormat.of().formatHex(Bytes(key)));
	}

	@Test
	void xtsDataUnitsMatchIeee1619AndRoundTrip()
	{
		// IEEE P1619 XTS-AES-256 vector 10: data unit 0xff of 512 bytes 00..ff 00..ff.
		ByteBuffer key = Direct(HexFormat.of().parseHex("2718281828459045235360287471352662497757247093699959574966967627"
				+ "3141592653589793238462643383279502884197169399375105820974944592"));
		byte[] unit = new byte[512];
		for (int i = 0; i < unit.length; i++)
		{
			unit[i] = (byte)i;
		}
		byte[] twoUnits = new byte[1024];
		System.arraycopy(unit, 0, twoUnits, 0, 512);
		System.arraycopy(unit, 0, twoUnits, 512, 512);
		ByteBuffer ciphertext = ByteBuffer.allocateDirect(1024);
		ByteBuffer secondAlone = ByteBuffer.allocateDirect(512);
		ByteBuffer plaintext = ByteBuffer.allocateDirect(1024);

		long encrypt = Native.XtsAes256InitEncryptCtx(key);
		long decrypt = Native.XtsAes256InitDecryptCtx(key);
		Native.XtsAes256EncryptDataUnit(encrypt, Direct(twoUnits), ciphertext, 0xff, 512);
		Native.XtsAes256EncryptDataUnit(encrypt, Direct(unit), secondAlone, 0x100, 512);
		Native.XtsAes256DecryptDataUnit(decrypt, ciphertext, plaintext, 0xff, 512);
		Native.FreeCtx(encrypt);
		Native.FreeCtx(decrypt);

		assertEquals("1c3b3a102f770386e4836c99e370cf9bea00803f5e482357a4ae12d414a3e63b",
				HexFormat.of().formatHex(Bytes(ciphertext.duplicate().limit(32))));
		// The units of one call are numbered on from the given one.
		assertEquals(secondAlone, ciphertext.duplicate().position(512));
		assertEquals(ByteBuffer.wrap(twoUnits), plaintext);
	}
}
