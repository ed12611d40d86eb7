package Common;

import com.google.common.base.Preconditions;

/**
 * Argument checks: NotNull throws NullPointerException for null, Require throws
 * IllegalArgumentException when the condition is false.
 */
public final class Require
{
    private Require()
    {
    }

    public static void NotNull(Object value)
    {
        Preconditions.checkNotNull(value);
    }

    public static void Require(boolean condition)
    {
        Preconditions.checkArgument(condition);
    }
}
