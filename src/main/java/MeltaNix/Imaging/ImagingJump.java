/*
 * Immutable description of a cursor jump: the target LBA, the pass in which it arose, and whether
 * it was requested by hand. ImagerState.AdvanceCursor acts only on jumps whose origin pass is the
 * current pass.
 */
package MeltaNix.Imaging;

public class ImagingJump {
    private final long __Lba;
    private final boolean __IsManualJump;
    // Origin - passNumber, when error was occurred
    private final int __OriginPassNumber;

    /**
     * Creates an automatic jump; the manual flag is always false here.
     */
    public ImagingJump(long lba, int originPassNumber){
        __Lba = lba;
        __IsManualJump = false;
        __OriginPassNumber = originPassNumber;
    }

    public ImagingJump(long jumpLba, int originPassNumber, boolean isManualJump){
        __Lba = jumpLba;
        __IsManualJump = isManualJump;
        __OriginPassNumber = originPassNumber;
    }

    //region Public properties
    public long Lba(){
        return __Lba;
    }

    public boolean IsManualJump(){
        return __IsManualJump;
    }

    public int OriginPassNumber(){
        return __OriginPassNumber;
    }
    //endregion

    @Override
    public String toString() {
        // For example, a manual jump to 5000 made in pass 1 prints as "ManualJump(5000) at pass
        // 1".
        return __IsManualJump
                ? String.format("ManualJump(%d) at pass %d", __Lba, __OriginPassNumber)
                : String.format("AutoJump(%d) at pass %d", __Lba, __OriginPassNumber)
                ;
    }
}
