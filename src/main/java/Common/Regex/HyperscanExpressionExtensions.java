package Common.Regex;

/**
 * Per-expression extended parameters of Hyperscan (hs_expr_ext_t). A null entry means none, which
 * is all that Empty gives and all that HyperscanRegex compiles with.
 */
public final class HyperscanExpressionExtensions
{
    private HyperscanExpressionExtensions()
    {
    }

    /**
     * No extended parameters for each of count expressions.
     */
    public static HyperscanExpressionExtensions[] Empty(int count)
    {
        return new HyperscanExpressionExtensions[count];
    }
}
