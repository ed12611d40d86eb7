/*
 * Holds a script command's name and its completion percentage, which stays within 0 to 100 and
 * never decreases. Hashing and equality both derive from the name's hash, so a new instance with
 * the same name finds an existing map entry.
 */
package ScriptEngine;

public final class ScriptMethod
{
    private final String __Name;

    private int __Progress;

    /* Constructors */

    public ScriptMethod(String name)
    {
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("name");

        __Name = name;
        __Progress = 0;
    }

    /* Class Data */

    public void UpdateProgress(int value)
    {
        if (value < 0 || value > 100)
            throw new IllegalArgumentException("value < 0 || value > 100");

        // Lower values are ignored: 60 followed by 40 leaves 60.
        if (value < __Progress)
            return;

        __Progress = value;
    }

    public int Progress()
    {
        return __Progress;
    }

    public String Name()
    {
        return __Name;
    }

    /* Overrides */

    @Override
    public int hashCode()
    {
        return __Name.hashCode() * 33;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        if (!(obj instanceof ScriptMethod))
            return false;

        return obj.hashCode() == hashCode();
    }

}
