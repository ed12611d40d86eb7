/*
 * Static helpers for a Hyperscan search over disk data. They build fixed-width console tables of
 * matches, turn hex byte patterns into \x-escaped regex literals, feed sector buffers to the regex
 * stream asynchronously, and format compile errors. They also check free memory, add
 * start-of-match flags, and create one callback per pattern that writes match starts into a
 * FindMatchesArray.
 */
package MeltaNix.Scripts;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanRegex;
import Common.Regex.HyperscanTerminatedException;
import Common.Result;
import Common.Strings;

import MeltaNix.UnitCore;

import ScriptEngine.ScriptLog;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public final class HyperscanHelpers {

    //#region Constants and static fields.
    
    // Min offset column size.
    //
    public static final String OFFSET_COLUMN_MIN_WIDTH = "8";

    // Limits for longest column on 'Words:' section.
    //
    public static final int MATCH_WORD_MIN_WIDTH = 10;
    public static final int MATCH_WORD_MAX_WIDTH = 64;
    
    /**
     * 100 MiB, which is 104857600 bytes, the free-memory floor used by NotEnoughMemory.
     */
    public static final int MIN_FREE_MEMORY = 100 * 1024 * 1024; // bytes
    
    //#endregion

    //#region Formatting helpers for console output.
    
    // Reqires i18n formatted strings.
    //
    static String[] GetColumnsHeaderForLbaOffset() {
        return new String[] {
            String.format("%s        ", Strings.Get("Find_MatchesFound")), //Matches found:
            "----------------------",
            String.format("%-3s          :  %-6s", Strings.Get("Find_LBA"), Strings.Get("Find_Offset")), //LBA, Offset
            "----------------------"
        };
    }
    
    // Reqires i18n formatted strings.
    //
    static String[] GetColumnsHeaderForMatchBytes() {
        return new String[] {
            "                         ",
            "-------------------------------------------------------------------------------",
            String.format("  :  %-5s                                                             :  %-5s", Strings.Get("Find_Match"), Strings.Get("Find_Bytes")), //Match, Bytes
            "-------------------------------------------------------------------------------"
        };
    }
    
    // Reqires i18n formatted strings.
    //
    static String[] GetColumnsHeaderForWordEncoding() {
        return new String[] {
            "                            ",
            "----------------------------",
            String.format("  :  %-4s        :  %-8s", Strings.Get("Find_Word"), Strings.Get("Find_Encoding")), //Word, Encoding
            "----------------------------"
        };
    }

    static String[] CombineHeader(final String[] h1, final String[] h2) {
        if (h1 == null || h1.length == 0) {
            throw new IllegalArgumentException("h1");
        }
        if (h2 == null || h2.length == 0) {
            throw new IllegalArgumentException("h2");
        }
        
        // Rows are joined pairwise using h1's length, so h2 needs at least as many rows; every
        // header getter above returns 4.
        final String[] result = new String[h1.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = h1[i] + h2[i];
        }
        return result;
    }    
    
    static String TrimMatchWordToLength(String str) {
        if (str == null) {
            throw new IllegalArgumentException("str");
        }

        final String ellipsis = "...";
        final int lastLength = 3;                //length of "123", "abc" or "ABC"

        // Keeps the first 58 characters, adds "..." and then the last 3, giving exactly 64. A
        // 100-character word becomes chars 0..57, then the ellipsis, then chars 97..99.
        if (str.length() > MATCH_WORD_MAX_WIDTH)    //is simple word itself too much long ?
        {
            //truncate in the middle
            return str.substring(0, MATCH_WORD_MAX_WIDTH - 3 - ellipsis.length()) +
                            ellipsis +
                            str.substring(str.length() - lastLength, str.length() - lastLength + lastLength);
        }

        return str;
    }

    static String GetFormattedStringForLbaOffset(long matchLba, int lbaOffset) {
        // The LBA is left-aligned decimal in 9 columns, and the in-sector offset is hex, so 255
        // prints as ff.
        return String.format("%-9d    :  %-3x   ", matchLba, lbaOffset);
    }
    
    static String GetFormattedStringForMatchBytes(String match, String bytes) {
        if (match == null) {
            throw new IllegalArgumentException("match");
        }
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        // Change non-printable characters to printable analogs before formatting.
        match = __Escaper.matcher(match).replaceAll("●");
        
        // The match is padded to 64 columns but not trimmed here, so a longer match widens its
        // row.
        return String.format("  :  %-" + MATCH_WORD_MAX_WIDTH + "s  :  %s", match, bytes);
    }
    
    static String GetFormattedStringForWordEncoding(int wordWidth, String word, String encoding) {
        if (word == null) {
            throw new IllegalArgumentException("word");
        }
        if (encoding == null) {
            throw new IllegalArgumentException("encoding");
        }

        // The word is cut to at most 64 characters first, then padded to the caller's column
        // width.
        return String.format("  :  %-" + wordWidth + "s  :  %s", TrimMatchWordToLength(word), encoding);
    }

    static String GetFormattedStringForEncoding(int wordWidth, String encoding) {
        if (encoding == null) {
            throw new IllegalArgumentException("encoding");
        }

        return String.format("  :  %-" + wordWidth + "s  :  %s", "", encoding);
    }
    
    //#endregion

    // Matches non-printable characters.
    //
    private final static Pattern __Escaper = Pattern.compile(
            "[\\p{C}\\p{Zl}]"
    );    
    
    // Converts a pattern specified as a string of hex digit pairs into a string of raw \x-escaped
    // literals without whitespaces.
    //
    public static String HexStringToRegexLiteralsString(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("hex");
        }

        // remove any whitespaces
        final String hexWithoutWhitespaces = Pattern.compile("\\s+").matcher(hex).replaceAll("");

        final StringBuilder pattern = new StringBuilder();
        // Takes the digits in pairs, so "0a ff" becomes \x0a\xff. An odd digit count makes the
        // last append throw IndexOutOfBoundsException, and the digits themselves are not checked.
        for (int i = 0; i < hexWithoutWhitespaces.length(); i += 2)
        {
            pattern.append("\\x");
            pattern.append(hexWithoutWhitespaces, i, i + 2);        
        }
        
        return pattern.toString();
    }
    
    static Future<Result> CreateAndStartFeedFuture(final CopyBuffer data, final Block currentBlock, final boolean isLastBlock, final ScriptLog log, final HyperscanRegex re) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        if (currentBlock == null) {
            throw new IllegalArgumentException("currentBlock");
        }
        if (re == null)
        {
            throw new IllegalArgumentException("re");
        }

        return UnitCore.Instance().RunAsync(new Callable<Result>() {
            @Override
            public Result call() {
                try {
                    // Limits the view to the block's sectors at a fixed 512 bytes each. slice()
                    // then gives Feed a buffer that starts at index 0.
                    ByteBuffer b = data.Buffer().position(0).limit(currentBlock.CountAsInt() * 512);
                    re.Feed(b.slice(), isLastBlock);
                } catch(HyperscanTerminatedException ex) {
                    AtolaLogger.Write(ex);
                    log.Add(Strings.Get("Find_SearchTerminated"));
                    return new Result(DiskResult.Error);
                } catch(HyperscanException ex) {
                    AtolaLogger.Write(ex);
                    return new Result(DiskResult.Error);
                } catch(Throwable ex) {
                    AtolaLogger.Write(ex);
                    return new Result(DiskResult.Aborted);
                } finally {
                    // Runs on success and on every failure path, so the copy buffer must not be
                    // used after this future is created.
                    CopyBufferManager.Instance().Free(data);
                }
                return Result.OK;
            }
        });
    }

    static String FormatCompilerErrorMessage(final HyperscanRegex re, final HyperscanException ex) {
        if (re == null) {
            throw new IllegalArgumentException("re");
        }
        if (ex == null) {
            throw new IllegalArgumentException("ex");
        }

        String specificMessage = "";
        // Without a compiler error detail, only the result message follows the header.
        if (ex.Error() != null) {
            // With more than one expression, name the failing expression's number.
            specificMessage = (re.Count() > 1 ?
                    String.format("Error in expression %d: %s", ex.Error().ExpressionNumber(), ex.Error().Message()) :
                    ex.Error().Message());            
        }
        // CRLF then a tab puts the detail on its own indented line after the fixed header.
        return String.format("Regular expression compilation error.%s\t%s %s", "\r\n", ex.Result() != null ? ex.Result().Message() : "", specificMessage);
    }
    
    static boolean NotEnoughMemory(final ScriptLog log) {
        if (log == null) {
            throw new IllegalArgumentException("log");
        }

        // On shortage the message is logged here, so callers only need to stop.
        if (Helper.TotalVMFreeMemory() < MIN_FREE_MEMORY) {
            log.Add(Strings.Get("Find_NotEnoughMemory"));
            return true;
        }
        return false;
    }
        
    // Adds the start-of-match flag to every expression flag.
    //
    public static void SetSOMFlags(int[] flags) {
        final int smallWritable = 0x100; // Hyperscan HS_FLAG_SOM_LEFTMOST

        for (int i = 0; i < flags.length; ++i)
        {
            // Changes the caller's array in place.
            flags[i] |= smallWritable;
        }  
    }
    
    static HyperscanCallback[] CreateHyperscanCallbacks(final int patternsCount, final long startLba, final FindMatchesArray matches, final HyperscanSearchOnMatchCallback onMatchCallback) {
        if (matches == null) {
            throw new IllegalArgumentException("matchOffsets");
        }
        if (onMatchCallback == null) {
            throw new IllegalArgumentException("onMatchCallback");
        }
        
        // One callback per pattern; the index of each one is the pattern number handed to
        // SerializeMatch.
        final HyperscanCallback[] callbacks = new HyperscanCallback[patternsCount];
        for (int i = 0; i < callbacks.length; ++i) {
            
            final int callbackNum = i; //closure saves cb num by this value.
            
            callbacks[i] = new HyperscanCallback() {
                @Override
                public boolean OnMatch(long from, long toExclusive) {
                    // -1 means the start of the match is unknown.
                    //
                    if (from == -1) {
                        return true;
                    }
                    
                    // Set before the slot is written, so AtLeastOneMatch becomes true on the first
                    // match with a known start.
                    matches.SetMatchFound();
                    
                    // Convert stream offsets into an index relative to the 2 MiB scanning window.
                    //
                    int relativeTo = (int)((toExclusive - 1) % 2097152L) + 1;
                    // For example, a match from 2097150 to 2097154 gives relativeTo = (2097153 %
                    // 2097152) + 1 = 2 and relativeFrom = 2 - 4 = -2. A match ending exactly at
                    // 2097152 maps to 2097152 rather than 0.
                    int relativeFrom = relativeTo - (int)(toExclusive - from);
                    
                    short length = (short)(toExclusive - from);
                    
                    // The 65536 shift turns a negative start such as -2 into slot 65534 in the
                    // front region. The slot's old value is passed in, so SerializeMatch decides
                    // how a second match at the same start combines with it.
                    matches.Array()[relativeFrom + 65536] = onMatchCallback.SerializeMatch(
                            matches.Array()[relativeFrom + 65536],
                            callbackNum,
                            relativeFrom, //match offset in sector
                            length);

                    return false;
                }
            };            
        }
        return callbacks;
    }        
}
