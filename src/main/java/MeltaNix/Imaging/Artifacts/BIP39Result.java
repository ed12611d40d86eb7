/*
 * Holds the outcome of a BIP39 check: whether a phrase was found, its start and length, and an
 * offset. Failed results carry offset -1.
 */
package MeltaNix.Imaging.Artifacts;

public class BIP39Result {

	private final boolean __IsSuccess;
	
	private final int __Length,
					  __Start;

    private final long __Offset;
	
	public BIP39Result(boolean isSuccess, int start, int length, long offset) {
		__IsSuccess = isSuccess;
		__Start = start;
		__Length = length;
        __Offset = offset;
	}
	
	public boolean IsSuccess() {
		return __IsSuccess;
	}
	
	public int GetStart() { return __Start; }
	
	public int GetLength() {
		return __Length;
	}

    public long GetOffset() {
        return __Offset;
    }
}
