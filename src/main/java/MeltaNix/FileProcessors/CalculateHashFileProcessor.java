/*
 * Adapts a ChecksumCalculator, built for the given index and hash type, to the IFileProcessor
 * contract. Each call is passed on: data goes to Update, Clear to Reset, Finish to Stop, and the
 * result is the calculator's checksum string.
 */
package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessedFileResultType;

import Hashing.Calculators.ChecksumCalculator;
import Hashing.HashType;

import com.google.common.base.Preconditions;

public class CalculateHashFileProcessor implements IFileProcessor<String>
{
    private final ChecksumCalculator __Calculator;
    
    public CalculateHashFileProcessor(int index, HashType hashType)
    {
        // A null hashType throws NullPointerException before any calculator is created.
        Preconditions.checkNotNull(hashType);
        
        __Calculator = new ChecksumCalculator(index, hashType);    
    }

    @Override
    public void AddNewData(CopyBuffer buffer, int size)
    {
        // Only the first size bytes of the buffer are meant. The offset is always passed as 0.
        __Calculator.Update(buffer, size, 0L);
    }

    @Override
    public void Clear()
    {
        __Calculator.Reset();
    }

    @Override
    public String GetResult()
    {
        return __Calculator.GetChecksum();
    }

    @Override
    public void Finish()
    {
        if(__Calculator != null)
        {
            __Calculator.Stop();
        }
    }

    @Override
    public void Start()
    {
        __Calculator.start();
    }

    @Override
    public ProcessedFileResultType GetResultType()
    {
        // Tells consumers that GetResult holds a checksum string.
        return ProcessedFileResultType.Checksum;
    }
}
