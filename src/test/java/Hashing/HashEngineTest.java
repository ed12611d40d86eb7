package Hashing;

import Common.Block;
import Common.Buffers.CopyBuffer;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Linear hashing of device data through HashEngine and its calculators, over the Crypto and
 * OldCrypto native libraries.
 */
class HashEngineTest
{
	/** Standard digests of "abc". */
	private static final Map<HashType, String> ABC = new EnumMap<>(HashType.class);
	static
	{
		ABC.put(HashType.htMD5, "900150983cd24fb0d6963f7d28e17f72");
		ABC.put(HashType.htSHA1, "a9993e364706816aba3e25717850c26c9cd0d89d");
		ABC.put(HashType.htSHA224, "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7");
		ABC.put(HashType.htSHA256, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
		ABC.put(HashType.htSHA384, "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7");
		ABC.put(HashType.htSHA512, "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f");
		ABC.put(HashType.htSHA3_256, "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532");
	}

	/** An engine over 1-byte sectors, so that a block of n sectors hashes n bytes. */
	private static HashEngine StartedEngine()
	{
		HashEngine engine = new HashEngine(EnumSet.allOf(HashType.class), 1, 0, false, true);
		engine.Start();
		return engine;
	}

	private static void Feed(HashEngine engine, String text, long lba)
	{
		CopyBuffer buffer = new CopyBuffer(64);
		buffer.Buffer().put(text.getBytes(StandardCharsets.US_ASCII)).clear();
		engine.Update(buffer, new Block(lba, text.length()), false);
		engine.WaitForCalculation();
	}

	@Test
	void eachHashTypeGivesTheStandardDigest()
	{
		HashEngine engine = StartedEngine();
		Feed(engine, "abc", 0);
		for (HashType type : HashType.values())
		{
			assertEquals(ABC.get(type), engine.GetChecksum(type), type.toString());
		}
		engine.Stop();
	}

	@Test
	void stateSavedHalfWayResumesToTheSameDigest()
	{
		HashEngine first = StartedEngine();
		Feed(first, "a", 0);
		DigestState[] states = first.GetStates();
		first.Stop();

		HashEngine second = StartedEngine();
		for (DigestState state : states)
		{
			second.SetState(state.Type(), state);
		}
		Feed(second, "bc", 1);
		for (HashType type : HashType.values())
		{
			assertEquals(ABC.get(type), second.GetChecksum(type), type.toString());
		}
		second.Stop();
	}

	@Test
	void stateOfAnotherSizeResumesThroughCryptoPP()
	{
		// A Crypto++ state of MD5 (96 bytes) is not OpenSSL's (92), so NativeDigest resumes it
		// with Crypto++.
		CryptoPPDigest digest = new CryptoPPDigest(HashType.htMD5);
		CopyBuffer buffer = new CopyBuffer(3);
		buffer.Buffer().put("abc".getBytes(StandardCharsets.US_ASCII)).clear();
		digest.UpdateByteBuffer(buffer.Buffer(), 0, 1);

		AbstractDigest resumed = NativeDigest.INSTANCE.Create(HashType.htMD5, digest.GetState());
		resumed.UpdateByteBuffer(buffer.Buffer(), 1, 2);

		assertEquals(CryptoPPDigest.class, resumed.getClass());
		assertEquals(ABC.get(HashType.htMD5), resumed.GetFinalDigest());
	}

	@Test
	void rollbackUndoesTheLastUpdate()
	{
		HashEngine engine = StartedEngine();
		Feed(engine, "abc", 0);
		Feed(engine, "zzz", 3);
		engine.RollbackState();
		for (HashType type : HashType.values())
		{
			assertEquals(ABC.get(type), engine.GetChecksum(type), type.toString());
		}
		engine.Stop();
	}

	/**
	 * Segment hashing alone, two 1 MiB sectors a segment: the rollback of the update that began the
	 * second segment takes back the first one's stored hash and the last hashed sector.
	 */
	@Test
	void rollbackOfSegmentHashingTakesBackTheStoredSegment()
	{
		HashEngine engine = new HashEngine(EnumSet.of(HashType.htMD5), 1 << 20, 2 << 20, true, false);
		engine.Start();
		CopyBuffer sector = new CopyBuffer(1 << 20);
		for (long lba : new long[] { 0, 1, 2 })
		{
			engine.Update(sector, new Block(lba, 1), false);
			engine.WaitForCalculation();
		}
		engine.RollbackState();
		assertEquals(1, engine.GetLastCalculatedSector());
		engine.Update(sector, new Block(2, 1), false);
		engine.WaitForCalculation();
		assertArrayEquals(new long[] { 0, 2, 2, 1 }, (long[]) ChecksumSegment.Pack(engine.FlushSegments(true))[0]);
		engine.Stop();
	}
}
