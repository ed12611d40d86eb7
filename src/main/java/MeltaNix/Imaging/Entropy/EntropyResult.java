/*
 * A mutable record of one interval's rounded entropy, the sectors it was averaged over and its
 * read-error count; toString prints it as one line.
 */
package MeltaNix.Imaging.Entropy;

public class EntropyResult {    

    public int IntervalIndex;
    public long SectorsCount;
    public int Entropy;
    public int Errors;
    
    /**
     * The arguments put entropy before sectorsCount, unlike the field order.
     */
    public EntropyResult(int intervalIndex, int entropy, long sectorsCount, int errors) {
        IntervalIndex = intervalIndex;
        SectorsCount = sectorsCount;
        Entropy = entropy;
        Errors = errors;
    }

    @Override
    public String toString() {
        return String.format("i: %d; sectorsCount: %d;  entropy: %d; errors: %d\n", 
                IntervalIndex, SectorsCount, Entropy, Errors);
    }
}
