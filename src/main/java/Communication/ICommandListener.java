/*
 * Callback contract for a receiver of commands, information requests, quick commands and new
 * connections. Only the quick-command and GPIO checks return a result.
 */
package Communication;

public interface ICommandListener {
	
	void CommandReceived(CommandReceivedEventObject e);
	
	void InformationRequestReceived(CommandReceivedEventObject e);

    boolean QuickCommandReceived(QuickCommandReceivedEventObject e);

    boolean IsGPIOCommand(String commandName);
	
	void ConnectionEstablished();

}
