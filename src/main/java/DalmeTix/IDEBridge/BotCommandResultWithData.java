package DalmeTix.IDEBridge;

/**
 * A bulk-only transport outcome with its number: the bytes moved for bcOk, the USB or bridge
 * status code otherwise.
 */
public class BotCommandResultWithData
{
    private final BotCommandResult __Result;
    private final int __Data;

    public BotCommandResultWithData(BotCommandResult result, int data)
    {
        if (result == null)
            throw new IllegalArgumentException("result");

        __Result = result;
        __Data = data;
    }

    public BotCommandResult Result()
    {
        return __Result;
    }

    @Override
    public String toString()
    {
        return __Result + " (" + __Data + ")";
    }
}
