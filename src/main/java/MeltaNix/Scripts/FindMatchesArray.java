/*
 * Holds a reusable short array that search callbacks fill with serialized matches, indexed by
 * match start within the scanning window plus 65536, so starts just before the window still fit. A
 * flag records whether any match was stored, and Reset clears both between uses.
 */
package MeltaNix.Scripts;

import java.util.Arrays;

public class FindMatchesArray {
    private final short[] __Matches;
    private boolean __AtLeastOneMatch = false;
    
    public FindMatchesArray() {
        // 2 MiB scanning window plus 64 Ki cells in front of it
        __Matches = new short[2162688];
    }
    
    public short[] Array() {
        return __Matches;
    }
    
    public void SetMatchFound() {
        __AtLeastOneMatch = true;
    }
    
    public boolean AtLeastOneMatch() {
        return __AtLeastOneMatch;
    }
    
    public void Reset() {
        Arrays.fill(__Matches, (short)0);
        __AtLeastOneMatch = false;        
    }        
}
