package Common.Regex;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * A set of regular expressions compiled by Hyperscan (vectorscan) for streaming search: data is
 * fed buffer after buffer, and a match that spans buffers is found as in one piece. Each match is
 * reported to the callback of its expression with offsets counted from the stream's start, which
 * is the first Feed after Compile, after a last block, or after Reset.
 */
public final class HyperscanRegex implements AutoCloseable
{
    /**
     * Loads the library (libRegex) when the class is first used.
     */
    static
    {
        Helper.LoadNativeLibrary("Regex");
    }

    private final String[] __Patterns;
    private final HyperscanCallback[] __Callbacks;
    private final int[] __Flags;
    /**
     * Native database, scratch and stream; 0 before Compile and after close.
     */
    private long __Handle;

    private HyperscanRegex(String[] patterns, HyperscanCallback[] callbacks, int[] flags)
    {
        __Patterns = patterns;
        __Callbacks = callbacks;
        __Flags = flags;
    }

    /**
     * Expression i gets callbacks[i] and the Hyperscan flags flags[i] (HS_FLAG_*; 0x100,
     * HS_FLAG_SOM_LEFTMOST, makes its matches report their start). The extensions are those of
     * HyperscanExpressionExtensions.Empty, so none are compiled in.
     */
    public static HyperscanRegex Create(String[] patterns, HyperscanCallback[] callbacks,
                                        HyperscanExpressionExtensions[] extensions, int[] flags)
    {
        if (callbacks.length != patterns.length || extensions.length != patterns.length || flags.length != patterns.length)
        {
            throw new IllegalArgumentException("one callback, extension and flag set per pattern");
        }
        return new HyperscanRegex(patterns, callbacks, flags);
    }

    /**
     * Number of expressions.
     */
    public int Count()
    {
        return __Patterns.length;
    }

    /**
     * Compiles the expressions and opens the stream.
     *
     * @throws HyperscanException with HS_COMIPLER_ERROR and the failing expression when one does
     *                            not compile
     */
    public synchronized void Compile() throws HyperscanException
    {
        long handle = CompileNative(__Patterns, __Flags);
        close();
        __Handle = handle;
    }

    /**
     * Scans data from its position to its limit as the next part of the stream; the buffer must
     * be direct. After a last block the matches at the end of the data are reported and a new
     * stream begins.
     *
     * @throws HyperscanTerminatedException when a callback returned true
     */
    public synchronized void Feed(ByteBuffer data, boolean isLastBlock) throws HyperscanException
    {
        Check(ScanNative(CompiledHandle(), data, data.position(), data.remaining(), isLastBlock));
    }

    /**
     * Drops the stream's history without reporting anything; the next Feed starts at offset 0.
     */
    public synchronized void Reset() throws HyperscanException
    {
        Check(ResetNative(CompiledHandle()));
    }

    @Override
    public synchronized void close()
    {
        if (__Handle != 0)
        {
            CloseNative(__Handle);
            __Handle = 0;
        }
    }

    private long CompiledHandle()
    {
        if (__Handle == 0)
        {
            throw new IllegalStateException("HyperscanRegex is not compiled");
        }
        return __Handle;
    }

    private static void Check(int code) throws HyperscanException
    {
        if (HsResult.FromCode(code) == HsResult.HS_SCAN_TERMINATED)
        {
            throw new HyperscanTerminatedException();
        }
        if (code != 0)
        {
            throw new HyperscanException(code, null, -1);
        }
    }

    /**
     * Called by the native scan for each match.
     */
    private boolean OnMatch(int id, long from, long toExclusive)
    {
        return __Callbacks[id].OnMatch(from, toExclusive);
    }

    private static native long CompileNative(String[] patterns, int[] flags) throws HyperscanException;
    private native int ScanNative(long handle, ByteBuffer data, int offset, int length, boolean isLastBlock);
    private static native int ResetNative(long handle);
    private static native void CloseNative(long handle);
}
