package ScriptEngine;

/**
 * Line separator for script source; ScriptLog repeats the same "\r\n" locally.
 */
public class ScriptConstants {

	//Windows new line:
	public final static String WINDOWS_NEW_LINE = "\r\n";
}
