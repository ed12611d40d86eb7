package Common.Regex;

/**
 * Receives the matches of one expression of a HyperscanRegex.
 */
public interface HyperscanCallback
{
    /**
     * Called for each match, with offsets counted from the start of the stream (from is 0 unless
     * the expression has the start-of-match flag).
     *
     * @return true to stop scanning; Feed then throws HyperscanTerminatedException
     */
    boolean OnMatch(long from, long toExclusive);
}
