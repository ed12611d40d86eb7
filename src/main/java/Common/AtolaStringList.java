package Common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of text lines that also keeps the total number of characters in it, so a log can be
 * limited by size without walking its lines. Adding and taking the values are synchronized;
 * SymbolCount can be read from any thread at any time.
 */
public class AtolaStringList implements Serializable
{
    private static final long serialVersionUID = 4371208873519162731L;

    private final ArrayList<String> __Values = new ArrayList<>();
    private volatile long __SymbolCount = 0;

    public synchronized void Add(String value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("value");
        }

        __Values.add(value);
        __SymbolCount += value.length();
    }

    /**
     * Total length of all lines.
     */
    public long SymbolCount()
    {
        return __SymbolCount;
    }

    /**
     * Copy of the lines in the order they were added.
     */
    public synchronized String[] Values()
    {
        return __Values.toArray(new String[0]);
    }

    public synchronized void Clear()
    {
        __Values.clear();
        __SymbolCount = 0;
    }
}
