package MeltaNix.Scripts;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;
import Common.Result;

import ScriptEngine.IScriptCommandObserver;
import ScriptEngine.ScriptLog;
import ScriptEngine.ScriptProgressor;
import ScriptEngine.TimeEstimation;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The API a client script calls through its "facade" variable (ScriptManager compiles the script
 * into a method taking an instance of this class). Each command works on the disk of the
 * ScriptWorker that runs the script, writes its output to the script's log, reports its progress
 * through a ScriptProgressor (weighted by the commands' TimeEstimation) and leaves its Result in
 * LASTRESULT, from where a custom field can take it. A failed read or search does not throw but
 * comes back as a Result that is not OK.
 */
public class CommandFacade implements IScriptCommandObserver
{
    /**
     * Data is searched in windows of 2 MiB, the size HyperscanHelpers and FindMatchesArray map
     * match offsets onto; the matches array holds 64 Ki cells in front of the window for matches
     * that began in the previous one.
     */
    private static final int FIND_WINDOW_SIZE = 2097152;
    private static final int FIND_FRONT_SIZE = 65536;
    /**
     * HyperscanHelpers.CreateAndStartFeedFuture counts a block in 512-byte sectors.
     */
    private static final int FEED_SECTOR_SIZE = 512;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_SHOWN_MATCH_BYTES = 16;

    private static final Charset[] WORD_ENCODINGS =
    {
            StandardCharsets.UTF_8,
            StandardCharsets.UTF_16LE,
            StandardCharsets.UTF_16BE,
    };

    /**
     * Result of the last command the script ran.
     */
    public Object LASTRESULT;

    private final ScriptWorker __Worker;
    private final ATADisk __Disk;
    private final ScriptLog __Log;
    private final ScriptProgressor __Progressor;
    private String __CurrentCommand;

    public CommandFacade(ScriptWorker worker, ScriptLog log, String scriptCode)
    {
        Preconditions.checkNotNull(worker);
        Preconditions.checkNotNull(log);
        Preconditions.checkNotNull(scriptCode);

        __Worker = worker;
        __Disk = (ATADisk) worker.Device();
        __Log = log;
        __CurrentCommand = "";
        __Progressor = new ScriptProgressor(getClass(), scriptCode, this);
    }

    //#region Script run

    /**
     * Progress of the whole script in percent, 0..99 while it runs.
     */
    public long CalculateScriptProgress()
    {
        return __Progressor.CalculateTotalProgress();
    }

    public void StopProgressor()
    {
        __Progressor.FinishCalculation();
    }

    /**
     * True when the script was stopped from outside (Stop of the worker), not by its own code.
     */
    public boolean StoppedByOperator()
    {
        return __Worker.IsStopped();
    }

    @Override
    public void CommandStarted(String commandInfo)
    {
        __CurrentCommand = commandInfo;
        __Log.SetCurrentExecutedCommand(commandInfo);
    }

    @Override
    public void SetProgressInfo(String progressInfo)
    {
        __Log.SetCurrentExecutedCommand(__CurrentCommand + " " + progressInfo);
    }

    /**
     * Must be called directly from the public command method: ScriptProgressor takes the
     * command's name from the stack frame above this one.
     */
    private String BeginCommand()
    {
        return __Progressor.StartNewMethod();
    }

    private Result FinishCommand(Result result)
    {
        __Progressor.FinishMethod();
        LASTRESULT = result;
        return result;
    }

    //#endregion

    //#region Commands

    /**
     * Adds a line to the script log.
     */
    public void Print(String text)
    {
        __Log.Add(String.valueOf(text));
    }

    /**
     * Reports the value of the script's custom field, e.g. the result of a command, as a line of
     * the log.
     */
    public void SetCustomField(Object value)
    {
        __Log.Add(String.valueOf(value));
    }

    /**
     * Reads count sectors from lba; the Result carries the bytes, or is not OK when the read
     * failed.
     */
    @TimeEstimation(Value = 1)
    public Result Read(long lba, int count)
    {
        BeginCommand();

        Result result;

        try
        {
            byte[] data = ScriptHelper.ReadBytesFromATADisk(lba, count, __Disk);
            result = (data == null) ? new Result(DiskResult.Error) : new Result(true).SetBytesResult(data);
        }
        catch (ATADeviceException e)
        {
            AtolaLogger.Write(e);
            result = new Result(DiskResult.Error);
        }

        return FinishCommand(result);
    }

    /**
     * Searches the whole disk for a regular expression (Hyperscan syntax).
     */
    @TimeEstimation(Value = 100)
    public Result Find(String regex)
    {
        return Find(regex, 0, -1);
    }

    /**
     * Searches sectors startLba..endLba (a bad range falls back to the whole disk, see
     * ScriptHelper.GetStartLBA and GetEndLBA) for a regular expression. Each match is logged with
     * its LBA, offset, text and first bytes; the Result's blocks are the sectors each match
     * spans.
     */
    @TimeEstimation(Value = 100)
    public Result Find(String regex, long startLba, long endLba)
    {
        String command = BeginCommand();
        Preconditions.checkNotNull(regex);

        Result result = Search(command, new String[] { regex }, startLba, endLba,
                new FindMatchCallback(1, __Disk.SectorSize()));

        return FinishCommand(result);
    }

    /**
     * Searches the whole disk for bytes given as hex digit pairs, e.g. "4D 5A 90".
     */
    @TimeEstimation(Value = 100)
    public Result FindHEX(String hex)
    {
        return FindHEX(hex, 0, -1);
    }

    @TimeEstimation(Value = 100)
    public Result FindHEX(String hex, long startLba, long endLba)
    {
        String command = BeginCommand();

        String pattern = HyperscanHelpers.HexStringToRegexLiteralsString(hex);
        Result result = Search(command, new String[] { pattern }, startLba, endLba,
                new FindMatchCallback(1, __Disk.SectorSize()));

        return FinishCommand(result);
    }

    /**
     * Searches the whole disk for words, each in UTF-8, UTF-16LE and UTF-16BE.
     */
    @TimeEstimation(Value = 100)
    public Result FindWords(String[] words)
    {
        return FindWords(words, 0, -1);
    }

    /**
     * Each match is logged with its LBA, offset, word and encoding; the Result's strings are the
     * words found, each once.
     */
    @TimeEstimation(Value = 100)
    public Result FindWords(String[] words, long startLba, long endLba)
    {
        String command = BeginCommand();
        Preconditions.checkNotNull(words);

        String[] patterns = new String[words.length * WORD_ENCODINGS.length];

        for (int i = 0; i < words.length; i++)
        {
            for (int j = 0; j < WORD_ENCODINGS.length; j++)
            {
                byte[] encoded = words[i].getBytes(WORD_ENCODINGS[j]);
                patterns[i * WORD_ENCODINGS.length + j] =
                        HyperscanHelpers.HexStringToRegexLiteralsString(Helper.ConvertBytesToHexString(encoded, false));
            }
        }

        Result result = Search(command, patterns, startLba, endLba,
                new FindWordsMatchCallback(words, __Disk.SectorSize()));

        return FinishCommand(result);
    }

    //#endregion

    //#region Search

    /**
     * Streams the sectors through Hyperscan window by window. After each window the matches
     * recorded in the FindMatchesArray are logged; a sector that cannot be read is searched as
     * zeroes so the stream offsets stay those of the disk.
     */
    private Result Search(String operation, String[] patterns, long askedStartLba, long askedEndLba,
                          SearchCallback onMatch)
    {
        if (HyperscanHelpers.NotEnoughMemory(__Log))
        {
            return new Result(DiskResult.Error);
        }

        int sectorSize = __Disk.SectorSize();
        long startLba = ScriptHelper.GetStartLBA(askedStartLba, __Disk);
        long endLba = ScriptHelper.GetEndLBA(startLba, askedEndLba, __Disk);

        DiskProcessStats stats = new DiskProcessStats(operation, startLba, endLba, __Disk);
        FindMatchesArray matches = new FindMatchesArray();

        int[] flags = new int[patterns.length];
        HyperscanHelpers.SetSOMFlags(flags);
        HyperscanCallback[] callbacks = HyperscanHelpers.CreateHyperscanCallbacks(patterns.length, startLba, matches, onMatch);

        try (HyperscanRegex re = HyperscanRegex.Create(patterns, callbacks,
                HyperscanExpressionExtensions.Empty(patterns.length), flags))
        {
            try
            {
                re.Compile();
            }
            catch (HyperscanException ex)
            {
                __Log.Add(HyperscanHelpers.FormatCompilerErrorMessage(re, ex));
                return new Result(DiskResult.Error);
            }

            int windowSectors = FIND_WINDOW_SIZE / sectorSize;
            // The window's bytes with the tail of the previous window in front, laid out like the
            // matches array, for callbacks that show the matched bytes.
            byte[] windowData = onMatch.NeedMatchData() ? new byte[FIND_FRONT_SIZE + FIND_WINDOW_SIZE] : null;
            CopyBuffer window = new CopyBuffer(FIND_WINDOW_SIZE);
            boolean headerLogged = false;

            for (long lba = startLba; lba <= endLba; lba += windowSectors)
            {
                if (__Worker.IsStopped())
                {
                    return new Result(DiskResult.Aborted);
                }

                int count = (int) Math.min(windowSectors, endLba - lba + 1);
                int size = count * sectorSize;
                boolean isLastBlock = (lba + count > endLba);

                ReadWindow(window, lba, count, stats);

                if (windowData != null)
                {
                    window.Buffer().duplicate().clear().get(windowData, FIND_FRONT_SIZE, size);
                }

                Block feedBlock = new Block(lba * (sectorSize / FEED_SECTOR_SIZE), size / FEED_SECTOR_SIZE);
                Future<Result> feed = HyperscanHelpers.CreateAndStartFeedFuture(window, feedBlock, isLastBlock, __Log, re);
                Result fed = feed.get();

                if (!fed.OK())
                {
                    return fed;
                }

                if (matches.AtLeastOneMatch())
                {
                    if (!headerLogged)
                    {
                        for (String line : onMatch.GetColumnsHeader())
                        {
                            __Log.Add(line);
                        }
                        headerLogged = true;
                    }

                    LogMatches(re, matches, onMatch, patterns.length, lba * sectorSize, size, windowData);
                    matches.Reset();
                }

                if (windowData != null)
                {
                    // The last 64 KiB of this window, which end at FIND_FRONT_SIZE + size, go in
                    // front of the next one.
                    System.arraycopy(windowData, size, windowData, 0, FIND_FRONT_SIZE);
                }

                stats.IncreaseProcessedSectors(count);
                stats.SetCurrentLBA(lba + count - 1);
                __Progressor.Update(stats.CalculatePercentsDone(), stats.PercentsDone() + stats.SpeedAsString());
            }

            return onMatch.GetSuccessResult();
        }
        catch (InterruptedException | ExecutionException e)
        {
            AtolaLogger.Write(e);
            return new Result(DiskResult.Aborted);
        }
    }

    /**
     * Fills the window with count sectors from lba, read in pieces the disk can transfer at once;
     * a piece that fails is zeroed and counted as an error.
     */
    private void ReadWindow(CopyBuffer window, long lba, int count, DiskProcessStats stats)
    {
        int sectorSize = __Disk.SectorSize();
        int maxPiece = Math.max(1, __Disk.MaxReadWriteSectorCount());

        for (int done = 0; done < count; done += maxPiece)
        {
            int piece = Math.min(maxPiece, count - done);
            int offset = done * sectorSize;
            boolean isRead = false;

            try (CopyBuffer data = __Disk.ReadSectors(lba + done, piece, IOMode.DMA, READ_TIMEOUT))
            {
                if (!data.IsErrorDiskResult() && data.Buffer() != null)
                {
                    data.CopyWithTargetOffset(window, offset, piece * sectorSize);
                    isRead = true;
                }
            }
            catch (ATADeviceException e)
            {
                AtolaLogger.Write(e);
            }

            if (!isRead)
            {
                window.Fill(offset, piece * sectorSize, (byte) 0);
                stats.AddError(new Block(lba + done, piece));
            }
        }
    }

    /**
     * Logs the match of every set cell; cell i stands for the byte windowStart + i - 64 Ki of the
     * disk.
     */
    private void LogMatches(HyperscanRegex re, FindMatchesArray matches, SearchCallback onMatch, int patternsCount,
                            long windowStart, int windowSize, byte[] windowData)
    {
        short[] cells = matches.Array();

        for (int i = 0; i < FIND_FRONT_SIZE + windowSize; i++)
        {
            short cell = cells[i];

            if (cell == 0)
            {
                continue;
            }

            long cellOffset = windowStart + i - FIND_FRONT_SIZE;
            int pattern = onMatch.DeserializePatternNumber(cell, patternsCount, cellOffset);
            long start = onMatch.DeserializeStartOffset(cell, pattern, patternsCount, cellOffset);
            long end = onMatch.DeserializeEndOffset(cell, pattern, start, patternsCount, cellOffset);
            int length = (int) (end - start);

            ByteBuffer data = null;
            if (windowData != null)
            {
                data = ByteBuffer.wrap(windowData, i, Math.min(length, windowData.length - i)).slice();
            }

            try
            {
                __Log.Add(onMatch.GetLogString(re, pattern, start, length, i >= FIND_FRONT_SIZE, data));
            }
            catch (Exception e)
            {
                AtolaLogger.Write(e);
            }
        }
    }

    //#endregion

    //#region Match callbacks

    /**
     * Packs a match into its cell as 1 + pattern + patternsCount * length, so 0 stays "no match"
     * and the pattern and length come back given the same number of patterns; the position is the
     * cell's own. Of two matches starting at one byte the longer is kept. Lengths that do not fit
     * in the 16 bits are cut to the largest that does.
     */
    private abstract static class SearchCallback implements HyperscanSearchOnMatchCallback
    {
        protected final int __PatternsCount;
        protected final int __SectorSize;

        SearchCallback(int patternsCount, int sectorSize)
        {
            __PatternsCount = patternsCount;
            __SectorSize = sectorSize;
        }

        /**
         * HyperscanHelpers passes the cell's current value, the pattern, the match's offset in the
         * window and its length.
         */
        @Override
        public short SerializeMatch(short lastValue, int regexID, int offsetInWindow, int length)
        {
            int maxLength = (0xFFFF - 1 - regexID) / __PatternsCount;
            int matchLength = Math.min(length & 0xFFFF, maxLength);
            int previous = Short.toUnsignedInt(lastValue);

            if (previous != 0 && (previous - 1) / __PatternsCount >= matchLength)
            {
                return lastValue;
            }

            return (short) (1 + regexID + __PatternsCount * matchLength);
        }

        /**
         * The deserializer arguments are the disk byte offset of the cell.
         */
        @Override
        public int DeserializePatternNumber(short serializedMatch, int matchCount, long patternNumberDeserializer)
        {
            return (Short.toUnsignedInt(serializedMatch) - 1) % matchCount;
        }

        @Override
        public long DeserializeStartOffset(short serializedMatch, int patternNumber, int matchCount, long startOffsetDeserializer)
        {
            return startOffsetDeserializer;
        }

        @Override
        public long DeserializeEndOffset(short serializedMatch, int patternNumber, long startOffset, int matchCount,
                                         long endOffsetDeserializer)
        {
            return startOffset + (Short.toUnsignedInt(serializedMatch) - 1) / matchCount;
        }

        protected String LbaOffsetColumns(long matchStart)
        {
            return HyperscanHelpers.GetFormattedStringForLbaOffset(matchStart / __SectorSize, (int) (matchStart % __SectorSize));
        }
    }

    /**
     * Find and FindHEX: logs the matched text and its first bytes; the result lists the sectors
     * of each match.
     */
    private static final class FindMatchCallback extends SearchCallback
    {
        private final ArrayList<Block> __Found = new ArrayList<>();

        FindMatchCallback(int patternsCount, int sectorSize)
        {
            super(patternsCount, sectorSize);
        }

        @Override
        public String[] GetColumnsHeader()
        {
            return HyperscanHelpers.CombineHeader(HyperscanHelpers.GetColumnsHeaderForLbaOffset(),
                    HyperscanHelpers.GetColumnsHeaderForMatchBytes());
        }

        @Override
        public boolean NeedMatchData()
        {
            return true;
        }

        /**
         * buffer starts at the match's first byte.
         */
        @Override
        public String GetLogString(HyperscanRegex hyperscanRegex, int regexID, long matchStart, int matchLength,
                                   boolean isDirect, ByteBuffer buffer)
        {
            long firstLba = matchStart / __SectorSize;
            long lastLba = (matchStart + Math.max(matchLength, 1) - 1) / __SectorSize;
            __Found.add(new Block(firstLba, lastLba - firstLba + 1));

            byte[] bytes = new byte[Math.min(matchLength, buffer.remaining())];
            buffer.get(0, bytes);

            byte[] shown = (bytes.length > MAX_SHOWN_MATCH_BYTES) ? Arrays.copyOf(bytes, MAX_SHOWN_MATCH_BYTES) : bytes;
            String hex = Helper.ConvertBytesToHexString(shown, true) + ((bytes.length > shown.length) ? " ..." : "");
            String text = HyperscanHelpers.TrimMatchWordToLength(new String(bytes, StandardCharsets.ISO_8859_1));

            return LbaOffsetColumns(matchStart) + HyperscanHelpers.GetFormattedStringForMatchBytes(text, hex);
        }

        @Override
        public Result GetSuccessResult()
        {
            return new Result(true).SetBlocksResultDeepCopy(__Found);
        }
    }

    /**
     * FindWords: pattern i is word i / 3 in encoding i % 3; logs the word and the encoding, and the
     * result lists each word found once.
     */
    private static final class FindWordsMatchCallback extends SearchCallback
    {
        private final String[] __Words;
        private final int __WordWidth;
        private final LinkedHashSet<String> __Found = new LinkedHashSet<>();

        FindWordsMatchCallback(String[] words, int sectorSize)
        {
            super(words.length * WORD_ENCODINGS.length, sectorSize);
            __Words = words;

            int width = HyperscanHelpers.MATCH_WORD_MIN_WIDTH;
            for (String word : words)
            {
                width = Math.max(width, Math.min(word.length(), HyperscanHelpers.MATCH_WORD_MAX_WIDTH));
            }
            __WordWidth = width;
        }

        @Override
        public String[] GetColumnsHeader()
        {
            return HyperscanHelpers.CombineHeader(HyperscanHelpers.GetColumnsHeaderForLbaOffset(),
                    HyperscanHelpers.GetColumnsHeaderForWordEncoding());
        }

        @Override
        public boolean NeedMatchData()
        {
            return false;
        }

        @Override
        public String GetLogString(HyperscanRegex hyperscanRegex, int regexID, long matchStart, int matchLength,
                                   boolean isDirect, ByteBuffer buffer)
        {
            String word = __Words[regexID / WORD_ENCODINGS.length];
            String encoding = WORD_ENCODINGS[regexID % WORD_ENCODINGS.length].name();
            __Found.add(word);

            return LbaOffsetColumns(matchStart) + HyperscanHelpers.GetFormattedStringForWordEncoding(__WordWidth, word, encoding);
        }

        @Override
        public Result GetSuccessResult()
        {
            return new Result(true).SetStringsResultDeepCopy(new ArrayList<>(__Found));
        }
    }

    //#endregion
}
