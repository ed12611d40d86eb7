package DalmeTix.IDEBridge;

/**
 * Outcome of one bulk-only transport exchange with the IDE bridge.
 */
public enum BotCommandResult
{
    bcOk,
    bcError,
    bcAborted,
    bcTimeout;
}
