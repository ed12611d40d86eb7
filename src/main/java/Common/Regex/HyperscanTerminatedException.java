package Common.Regex;

/**
 * Thrown by HyperscanRegex.Feed when a match callback asked to stop scanning.
 */
public class HyperscanTerminatedException extends HyperscanException
{
    HyperscanTerminatedException()
    {
        super(HsResult.HS_SCAN_TERMINATED, null);
    }
}
