/*
 * Contract for processors that take file data in buffers and produce a typed result.
 */
package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

public interface IFileProcessor <TResult>
{
    ProcessedFileResultType GetResultType();
    void Start();
    void AddNewData(CopyBuffer buffer, int size);
    void Clear();
    void Finish();
    TResult GetResult();
}
