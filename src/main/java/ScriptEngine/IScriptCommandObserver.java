package ScriptEngine;

/**
 * Describes operation which receives information about commands executed during a script
 */
public interface IScriptCommandObserver {
	/**
	 * Called when the FACADE follows next line in Execute method.
	 * @param commandInfo - diagnostics info for the client.
	 */
	void CommandStarted(String commandInfo);
	
	/**
	 * Called when the FACADE is used and wants to update information about operation progress
	 * @param progressInfo - new progress information.
	 */
	void SetProgressInfo(String progressInfo);
}
