/*
 * Possible outcomes of a script run, from unfinished through errors to OK.
 */
package ScriptEngine;

public enum ScriptResult
{
    Unfinished,
    DiskIsNotReady,
    Stopped,
    AbortedDueToError,
    ParametersError,
    BadDisk,
    OK
}
