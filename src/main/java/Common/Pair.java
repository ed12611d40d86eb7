package Common;

/**
 * Mutable pair of two values. Kotlin code destructures it through the component1/component2
 * extensions in Helper.kt.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F, S>
{
    private F __First;
    private S __Second;

    public Pair(F first, S second)
    {
        __First = first;
        __Second = second;
    }

    public F GetFirst()
    {
        return __First;
    }

    public S GetSecond()
    {
        return __Second;
    }

    public void SetFirst(F first)
    {
        __First = first;
    }

    public void SetSecond(S second)
    {
        __Second = second;
    }
}
