package Common.Regex;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Streaming search over the Regex native library (vectorscan).
 */
class HyperscanRegexTest
{
	private static final int SOM_LEFTMOST = 0x100;

	private final List<long[]> __Matches = new ArrayList<>();

	private HyperscanRegex Compiled(String pattern, boolean stop) throws HyperscanException
	{
		HyperscanCallback callback = (from, toExclusive) ->
		{
			__Matches.add(new long[] { from, toExclusive });
			return stop;
		};
		HyperscanRegex regex = HyperscanRegex.Create(new String[] { pattern }, new HyperscanCallback[] { callback },
				HyperscanExpressionExtensions.Empty(1), new int[] { SOM_LEFTMOST });
		regex.Compile();
		return regex;
	}

	private static ByteBuffer Direct(String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
	}

	@Test
	void patternAcrossTwoFedBuffersIsFoundWithItsStart() throws HyperscanException
	{
		try (HyperscanRegex regex = Compiled("hello world", false))
		{
			regex.Feed(Direct("..hello w"), false);
			regex.Feed(Direct("orld.."), true);
		}
		assertEquals(1, __Matches.size());
		assertEquals(2, __Matches.get(0)[0]);
		assertEquals(13, __Matches.get(0)[1]);
	}

	@Test
	void resetForgetsTheStreamAndCountsFromZero() throws HyperscanException
	{
		try (HyperscanRegex regex = Compiled("hello", false))
		{
			regex.Feed(Direct("...hel"), false);
			regex.Reset();
			regex.Feed(Direct("lo hello"), false);
		}
		assertEquals(1, __Matches.size());
		assertEquals(3, __Matches.get(0)[0]);
	}

	@Test
	void callbackReturningTrueTerminatesTheScan() throws HyperscanException
	{
		try (HyperscanRegex regex = Compiled("a", true))
		{
			assertThrows(HyperscanTerminatedException.class, () -> regex.Feed(Direct("aaa"), false));
		}
		assertEquals(1, __Matches.size());
	}

	@Test
	void compileErrorNamesTheExpression()
	{
		HyperscanCallback none = (from, toExclusive) -> false;
		HyperscanRegex regex = HyperscanRegex.Create(new String[] { "ok", "(" }, new HyperscanCallback[] { none, none },
				HyperscanExpressionExtensions.Empty(2), new int[2]);
		HyperscanException error = assertThrows(HyperscanException.class, regex::Compile);
		assertEquals(HsResult.HS_COMIPLER_ERROR, error.Result());
		assertEquals(1, error.Error().ExpressionNumber());
	}
}
