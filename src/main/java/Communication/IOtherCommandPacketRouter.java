package Communication;

/**
 * A router that takes over some commands from the main one: it reads their quick bodies itself
 * and handles them.
 */
public interface IOtherCommandPacketRouter {

    boolean IsCommandOverriden(String commandName);

    CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData);

    /**
     * The answer, or null for a command that this router does not handle.
     */
    Object Route(CommandPacket commandPacket);
}
