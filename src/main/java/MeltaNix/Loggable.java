package MeltaNix;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

/**
 * Implemented by objects that have AddLogLine() methods
 */
public interface Loggable
{
    void AddLogLine(IntermediateResult intermediateResult);
    /**
     * TimeoutRecoverySystem passes an error count here, or 0.
     */
    void AddLogLine(IntermediateType type, int addInfo);
}
