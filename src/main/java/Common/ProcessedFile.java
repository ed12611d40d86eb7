package Common;

import Common.Enums.ProcessedFileResultType;

import java.util.ArrayList;

/**
 * One file handled by ProcessWithFilesWorker: the first sector of its data, its size in bytes,
 * whether reading it failed, and one result per file processor (e.g. its checksum), in the order
 * the processors ran.
 */
public class ProcessedFile
{
    private final long __StartSector;
    private final boolean __WasError;
    private final long __Size;
    private final ArrayList<Pair<ProcessedFileResultType, Object>> __Results;

    /**
     * @param resultsCount Number of results expected, one per file processor.
     */
    public ProcessedFile(long startSector, boolean wasError, int resultsCount, long size)
    {
        __StartSector = startSector;
        __WasError = wasError;
        __Size = size;
        __Results = new ArrayList<>(resultsCount);
    }

    public void AddResult(ProcessedFileResultType type, Object result)
    {
        __Results.add(new Pair<>(type, result));
    }

    public ArrayList<Pair<ProcessedFileResultType, Object>> GetResults()
    {
        return __Results;
    }

    public long GetStartSector()
    {
        return __StartSector;
    }

    public long GetSize()
    {
        return __Size;
    }

    public boolean GetWasError()
    {
        return __WasError;
    }
}
