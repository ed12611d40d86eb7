/*
 * Serializable pair of a report name and its text, set once in the constructor and read back
 * unchanged; either may be null.
 */
package ScriptEngine;

import java.io.Serializable;

public class ScriptReport implements Serializable
{
    private static final long serialVersionUID = 386590346859L;

    private final String __Name;
    private final String __Text;

    /* Constructors */

    public ScriptReport(String name, String text)
    {
        __Name = name;
        __Text = text;
    }

    /* Methods */

    public String Name()
    {
        return __Name;
    }

    public String Text()
    {
        return __Text;
    }
}
