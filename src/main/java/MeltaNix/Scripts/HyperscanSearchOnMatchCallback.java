/*
 * Declares the hooks a Hyperscan match handler supplies: column headers, whether match bytes are
 * needed, log text for one match built from the regex, its offsets and a buffer, a success result,
 * and packing of a match into a short that three matching methods unpack.
 */
package MeltaNix.Scripts;

import Common.Regex.HyperscanRegex;
import Common.Result;

import java.nio.ByteBuffer;

public interface HyperscanSearchOnMatchCallback
{
    String[] GetColumnsHeader();

    boolean NeedMatchData();

    String GetLogString(HyperscanRegex hyperscanRegex, int regexID, long matchStart,
                        int matchLength, boolean isDirect, ByteBuffer buffer) throws Exception;

    Result GetSuccessResult();

    /**
     * Packs one match into a short, given the previous end offset; the Deserialize methods below
     * take that short, the match count and a long supplied by the caller to recover the pattern
     * number, start offset and end offset.
     */
    short SerializeMatch(short lastEndOffset, int regexID, int matchLength, int matchCount);

    int DeserializePatternNumber(short serializedMatch, int matchCount, long patternNumberDeserializer);

    long DeserializeStartOffset(short serializedMatch, int patternNumber, int matchCount, long startOffsetDeserializer);

    long DeserializeEndOffset(short serializedMatch, int patternNumber, long startOffset, int matchCount, long endOffsetDeserializer);
}
