package Common;

/**
 * Argument and state checks that throw at once when a precondition does not hold.
 */
public final class Require
{
    private Require()
    {
    }

    /**
     * Throws IllegalArgumentException when value is null.
     */
    public static void NotNull(Object value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("value must not be null");
        }
    }

    /**
     * Throws IllegalArgumentException when the condition is false.
     */
    public static void Require(boolean condition)
    {
        if (!condition)
        {
            throw new IllegalArgumentException("requirement not met");
        }
    }
}
